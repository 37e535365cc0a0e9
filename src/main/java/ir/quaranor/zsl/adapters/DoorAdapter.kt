/*
 * Binds a list of Door records to RecyclerView rows, each showing a title, an optional status
 * label, a type icon, an action button and an overflow menu. onCreateViewHolder inflates the row,
 * and the holder finds its views and wires its click handling once; onBindViewHolder then only
 * fills in text and images for the given position. Button taps and menu choices reach the
 * OnDoorClickListener as adapter positions read at click time, so the receiver must index into the
 * same list this adapter holds.
 */
package ir.quaranor.zsl.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.quaranor.zsl.R
import ir.quaranor.zsl.models.Door

class DoorAdapter(val context: Context, private var list: ArrayList<Door>,private val listener: OnDoorClickListener): RecyclerView.Adapter<DoorAdapter.DoorViewHolder>() {


   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoorViewHolder {
      val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_device_open,parent,false)
      return DoorViewHolder(itemView)
   }

   override fun onBindViewHolder(holder: DoorViewHolder, position: Int) {
      val currentItem = list[position]

      holder.txtTitle.text = currentItem.title

      val currentStatus = currentItem.status
      // Only status "0" and "1" get a label; any other value hides it with INVISIBLE, so the row
      // keeps its layout space. Every branch sets visibility because a recycled holder may still
      // carry the previous row's state.
      when(currentStatus){
         "0" -> {
            holder.txtStatus.visibility = View.VISIBLE
            holder.txtStatus.text = "(بسته)"
         }
         "1" -> {
            holder.txtStatus.visibility = View.VISIBLE
            holder.txtStatus.text = "(باز)"
         }
         else -> {
            holder.txtStatus.visibility = View.INVISIBLE
         }
      }

      val currentDoorType = currentItem.type
      // A type other than these three leaves the image view as it was.
      when(currentDoorType){
         "HOME_DOOR" -> holder.imgDevice.setImageResource(R.drawable.ic_home_door)
         "YARD_DOOR" -> holder.imgDevice.setImageResource(R.drawable.ic_door_yard)
         "GARAGE_DOOR" -> holder.imgDevice.setImageResource(R.drawable.ic_garage)
      }


   }

   override fun getItemCount() = list.size


   /**
    * Inner class so the click handlers can reach the adapter's context and listener.
    */
   inner class DoorViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener{
      val txtTitle: TextView = itemView.findViewById(R.id.txt_open_device)
      val txtStatus: TextView = itemView.findViewById(R.id.txt_open_device_status)
      val imgDevice: ImageView = itemView.findViewById(R.id.img_open_device)
      private val btnOn: Button = itemView.findViewById(R.id.btn_open_open)
      val btnMenu: ImageView = itemView.findViewById(R.id.img_open_menu)

      init {
         btnOn.setOnClickListener(this)
         btnMenu.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
               // A new popup is built on each tap, anchored to the menu icon and filled from the
               // shared list_menu resource.
               val popupMenu = PopupMenu(context,btnMenu)
               popupMenu.inflate(R.menu.list_menu)
               popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                  override fun onMenuItemClick(item: MenuItem?): Boolean {
                     // Position is read when the menu item is chosen, not when the row was bound.
                     // NO_POSITION, as during a pending removal or layout, drops the action.
                     if (adapterPosition == RecyclerView.NO_POSITION) return false
                     when(item!!.itemId){
                        R.id.menu_delete ->{
                           val position = adapterPosition
                           listener.onDeleteDoorClick(position)
                        }
                        R.id.menu_edit ->{
                           val position = adapterPosition
                           listener.onEditDoorClick(position)
                        }
                     }
                     // Returns false for every item, including delete and edit.
                     return false
                  }
               })
               popupMenu.show()
            }
         })

      }

      override fun onClick(view: View?) {
         val position = adapterPosition
         // Comparing the view means only taps on btnOn reach onOnDoorClick.
         if (position != RecyclerView.NO_POSITION && view == btnOn){
            listener.onOnDoorClick(position)
         }
      }
   }

   interface OnDoorClickListener{
      fun onOnDoorClick(position: Int)
      fun onDeleteDoorClick(position: Int)
      fun onEditDoorClick(position: Int)
   }



}
