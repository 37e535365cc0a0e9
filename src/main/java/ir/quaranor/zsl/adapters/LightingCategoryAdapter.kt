/*
 * Shows LightingCategory entries as RecyclerView rows with a title and an icon chosen by the type
 * string, and forwards row taps and overflow menu choices to an OnItemClickListener. Each callback
 * receives the id field of the entry at the holder's current adapter position, looked up in this
 * adapter's list when the click happens, rather than the position itself. Holders wire their
 * listeners once in init, while binding only updates the title and icon, so a recycled holder
 * reports the entry at its current position.
 */
package ir.quaranor.zsl.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.quaranor.zsl.R
import ir.quaranor.zsl.models.LightingCategory

class LightingCategoryAdapter(
    val context: Context,
    private var list: ArrayList<LightingCategory>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<LightingCategoryAdapter.LightingCategoryViewHolder>() {


   override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int
   ): LightingCategoryViewHolder {
      val itemView = LayoutInflater.from(parent.context)
         .inflate(R.layout.item_lighting_category, parent, false)
      return LightingCategoryViewHolder(itemView)
   }

   override fun onBindViewHolder(holder: LightingCategoryViewHolder, position: Int) {
      val currentItem = list[position]
      holder.txtTitle.text = currentItem.title

      val currentType = currentItem.type
      // Nine type strings map to icons; for example "KITCHEN1" gets ic_kitchen_one while
      // "KITCHEN2" gets ic_kitchen. An unmatched type leaves the image view as it was.
      when (currentType) {
         "BEDROOM1" -> holder.imgCategory.setImageResource(R.drawable.ic_bedroom1)
         "BEDROOM2" -> holder.imgCategory.setImageResource(R.drawable.ic_bedroom)
         "STAIRS" -> holder.imgCategory.setImageResource(R.drawable.ic_stair)
         "LIVING_ROOM" -> holder.imgCategory.setImageResource(R.drawable.ic_living_room)
         "PARKING" -> holder.imgCategory.setImageResource(R.drawable.ic_parking)
         "YARD" -> holder.imgCategory.setImageResource(R.drawable.ic_yard)
         "BALCONY" -> holder.imgCategory.setImageResource(R.drawable.ic_balcony)
         "KITCHEN1" -> holder.imgCategory.setImageResource(R.drawable.ic_kitchen_one)
         "KITCHEN2" -> holder.imgCategory.setImageResource(R.drawable.ic_kitchen)
      }

   }

   override fun getItemCount() = list.size

   inner class LightingCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
      View.OnClickListener {
      val txtTitle: TextView = itemView.findViewById(R.id.txt_lighting_category_title)
      val imgCategory: ImageView = itemView.findViewById(R.id.img_lighting_category)
      val btnMenu: ImageView = itemView.findViewById(R.id.img_lighting_category_menu)

      init {
         // The whole row is clickable. The menu icon has its own listener, so taps on it open the
         // popup instead of counting as a row tap.
         itemView.setOnClickListener(this)
         btnMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
               val popMenu = PopupMenu(context, btnMenu)
               popMenu.inflate(R.menu.list_menu)
               popMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                  override fun onMenuItemClick(item: MenuItem?): Boolean {
                     // This guard must come before the list lookups below, since NO_POSITION is -1
                     // and list[-1] would throw.
                     if (adapterPosition == RecyclerView.NO_POSITION) return false
                     when (item!!.itemId) {
                        R.id.menu_delete -> {
                           val position = adapterPosition
                           // The id is resolved at tap time, so it follows list changes made after
                           // binding, as long as the adapter was notified of them.
                           val currentId = list[position]
                           listener.onDeleteClick(currentId.id)
                        }
                        R.id.menu_edit -> {
                           val position = adapterPosition
                           val currentId = list[position]
                           listener.onEditClick(currentId.id)
                        }
                     }
                     // Returns false whichever item was chosen.
                     return false
                  }
               })
               popMenu.show()
            }
         })
      }

      override fun onClick(view: View?) {
         val position = adapterPosition
         // This holder is the listener object, so view is checked to act only on taps on the row
         // view.
         if (position != RecyclerView.NO_POSITION && view == itemView) {
            val currentId = list[position]
            listener.onItemClick(currentId.id)
         }
      }
   }

   /**
    * Callbacks take the entry's id, not its list position.
    */
   interface OnItemClickListener {
      fun onItemClick(id: Int)
      fun onDeleteClick(id: Int)
      fun onEditClick(id: Int)
   }
}
