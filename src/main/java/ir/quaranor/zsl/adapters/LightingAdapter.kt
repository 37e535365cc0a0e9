/*
 * Shows a list of Lighting items in a RecyclerView and sends the user's taps back to an
 * OnLightingClickListener. getItemViewType turns each item's type string into one of three view
 * type codes. onCreateViewHolder inflates the matching row layout and holder, and onBindViewHolder
 * fills in the title, the on/off check marks and the device icon. Each holder sets its click
 * handlers once, when it is created. At tap time it reads the shared list at its current adapter
 * position, so the list must stay in step with what the RecyclerView shows.
 */
package ir.quaranor.zsl.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.models.Lighting
import java.util.ArrayList

/**
 * The context is used only to anchor the holders' popup menus. The list is a var, so it can be
 * swapped, and it is read both when binding and when a tap happens.
 */
class LightingAdapter(internal val context: Context, internal var list: ArrayList<Lighting>, internal val listener: OnLightingClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. The three
     * values must stay distinct, or one layout would get a holder class that does not fit it.
     */
    private val onOffLayout = 0
    private val onOffAutoLayout = 1
    private val onOffDancerLayout = 2

    /**
     * On, off and color callbacks get the item's light_index string, while delete and edit
     * callbacks get its numeric id. Each of the three holder kinds calls its own set of methods.
     */
    interface OnLightingClickListener {
        fun onOnLightingClick(index: String)
        fun onOffLightingClick(index: String)
        fun onDeleteLightingClick(id: Int)
        fun onEditLightingClick(id: Int)
        /**
         * automatic carries the auto row's switch state as it is at the moment of the tap.
         */
        fun onAutoOnLightingClick(index: String, automatic: Boolean)
        fun onAutoOffLightingClick(index: String, automatic: Boolean)
        fun onAutoDeleteLightingClick(id: Int)
        fun onAutoEditLightingClick(id: Int)
        fun onOnDancerLightingClick(index: String)
        fun onOffDancerLightingClick(index: String)
        fun onColorDancerLightingClick(index: String)
        fun onDeleteDancerLightingClick(id: Int)
        fun onEditDancerLightingClick(id: Int)
    }

    /**
     * Inflates the row without attaching it to the parent (attachToRoot is false), because
     * RecyclerView attaches rows itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == onOffLayout) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_on_off, parent, false)
            return LightingViewHolder(view)
        } else if (viewType == onOffAutoLayout) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_on_off_lighting, parent, false)
            return LightingAutoViewHolder(view)
        } else if (viewType == onOffDancerLayout) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_on_off_dancer, parent, false)
            return LightingDancerViewHolder(view)
        }
        // Fallback for any code other than the three known ones. getItemViewType only ever returns
        // 0, 1 or 2, so this line is reached only if those codes change.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_on_off, parent, false)
        return LightingViewHolder(view)

    }


    /**
     * Views are recycled, so every branch sets both check marks on each bind instead of relying on
     * the view's earlier state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        when (holder) {
            is LightingViewHolder -> {
                holder.txtOnOffTitle.text = item.title

                // A status of "0" shows only the off check and "1" shows only the on check. Any
                // other value, such as "2", hides both check marks.
                when (item.status) {
                    "0" -> {
                        holder.checkOnOffOff.visibility = View.VISIBLE
                        holder.checkOnOffOn.visibility = View.INVISIBLE
                    }
                    "1" -> {
                        holder.checkOnOffOff.visibility = View.INVISIBLE
                        holder.checkOnOffOn.visibility = View.VISIBLE
                    }
                    else -> {
                        holder.checkOnOffOff.visibility = View.INVISIBLE
                        holder.checkOnOffOn.visibility = View.INVISIBLE
                    }
                }

                // Only these seven types set an icon here. Any other type that reaches this layout
                // through the else branch of getItemViewType sets none.
                when (item.type) {
                    "LUSTER" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_luster)
                    "BUBBLE_LAMP" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp)
                    "LOW_LAMP" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp_low)
                    "WALL_LAMP" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp_wall)
                    "HALOGEN" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp_halogen)
                    "ROOF_LAMP" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_saghfi)
                    "HIDDEN" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_hidden_lamp)
                }

            }

            is LightingAutoViewHolder -> {

                holder.txtOnOffTitle.text = item.title
                // The switch is forced on at every bind. Until the user toggles it, both auto
                // callbacks receive automatic = true.
                holder.switchAuto.isChecked = true

                when (item.status) {
                    "0" -> {
                        holder.checkLightingOff.visibility = View.VISIBLE
                        holder.checkLightingOn.visibility = View.INVISIBLE
                    }
                    "1" -> {
                        holder.checkLightingOff.visibility = View.INVISIBLE
                        holder.checkLightingOn.visibility = View.VISIBLE
                    }
                    else -> {
                        holder.checkLightingOff.visibility = View.INVISIBLE
                        holder.checkLightingOn.visibility = View.INVISIBLE
                    }
                }

                // These are the same seven icons as the plain layout, keyed by the _AUTO form of
                // each type.
                when (item.type) {
                    "ROOF_LAMP_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_saghfi)
                    "BUBBLE_LAMP_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp)
                    "HALOGEN_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp_halogen)
                    "LOW_LAMP_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp_low)
                    "LUSTER_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_luster)
                    "HIDDEN_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_hidden_lamp)
                    "WALL_LAMP_AUTO" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_lamp_wall)
                }

            }
            is LightingDancerViewHolder -> {
                holder.txtOnOffDancerTitle.text = item.title

                when (item.status) {
                    "0" -> {
                        holder.checkDancerOff.visibility = View.VISIBLE
                        holder.checkDancerOn.visibility = View.INVISIBLE
                    }
                    "1" -> {
                        holder.checkDancerOff.visibility = View.INVISIBLE
                        holder.checkDancerOn.visibility = View.VISIBLE
                    }
                    else -> {
                        holder.checkDancerOff.visibility = View.INVISIBLE
                        holder.checkDancerOn.visibility = View.INVISIBLE
                    }
                }

                // Only DANCER_LAMP is mapped to this layout, so it is the only type handled here.
                when (item.type) {
                    "DANCER_LAMP" -> holder.imgOnOffDancerDevice.setImageResource(R.drawable.ic_dancer)
                }

            }
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Example: "HALOGEN_AUTO" gives 1, which leads to item_on_off_lighting with a
     * LightingAutoViewHolder, and "DANCER_LAMP" gives 2. Any type not listed falls to 0, the plain
     * on/off row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position].type) {
            "LUSTER" -> onOffLayout
            "ROOF_LAMP_AUTO" -> onOffAutoLayout
            "BUBBLE_LAMP_AUTO" -> onOffAutoLayout
            "BUBBLE_LAMP" -> onOffLayout
            "DANCER_LAMP" -> onOffDancerLayout
            "LOW_LAMP" -> onOffLayout
            "HALOGEN_AUTO" -> onOffAutoLayout
            "WALL_LAMP" -> onOffLayout
            "LOW_LAMP_AUTO" -> onOffAutoLayout
            "LUSTER_AUTO" -> onOffAutoLayout
            "HIDDEN_AUTO" -> onOffAutoLayout
            "WALL_LAMP_AUTO" -> onOffAutoLayout
            "HALOGEN" -> onOffLayout
            "ROOF_LAMP" -> onOffLayout
            "HIDDEN" -> onOffLayout
            else -> onOffLayout
        }
    }


    /**
     * Row for the plain on/off types. Its fields are read by onBindViewHolder, and its buttons
     * report the light_index of whatever item is bound at tap time.
     */
    inner class LightingViewHolder(onOffView: View) : RecyclerView.ViewHolder(onOffView), View.OnClickListener {

        val txtOnOffTitle: TextView = onOffView.findViewById(R.id.txt_on_off_title)
        val imgOnOffDevice: ImageView = onOffView.findViewById(R.id.img_on_off_device)
        val checkOnOffOn: ImageView = onOffView.findViewById(R.id.img_on_check)
        val checkOnOffOff: ImageView = onOffView.findViewById(R.id.img_off_check)

        private val btnOn: Button = onOffView.findViewById(R.id.btn_on_off_on)
        private val btnOff: Button = onOffView.findViewById(R.id.btn_on_off_off)
        internal val btnMenu: ImageView = onOffView.findViewById(R.id.img_on_off_menu)

        /**
         * Listeners are attached once per holder, not once per bind, so each handler looks up the
         * item through adapterPosition when it runs instead of capturing a position.
         */
        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            btnMenu.setOnClickListener {

                // The PopupMenu is built anew on every menu-button tap and anchored to that row's
                // menu icon.
                val popupMenu = PopupMenu(context, btnMenu)
                popupMenu.inflate(R.menu.list_menu)
                popupMenu.setOnMenuItemClickListener { item ->
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener false

                    // The item is looked up only after the NO_POSITION check just above, so
                    // list[position] is not indexed with -1.
                    when (item.itemId) {

                        R.id.menu_delete -> {
                            val position = adapterPosition
                            val model = list[position]
                            listener.onDeleteLightingClick(model.id)
                        }

                        R.id.menu_edit -> {

                            val position = adapterPosition
                            val model = list[position]
                            listener.onEditLightingClick(model.id)
                        }
                    }
                    false
                }
                popupMenu.show()
            }

        }

        /**
         * One handler serves both buttons and tells them apart by reference equality with the
         * stored views.
         */
        override fun onClick(v: View) {


            val position = adapterPosition
            // adapterPosition is NO_POSITION while the row is being removed or the adapter has
            // pending changes. Taps in that window are ignored.
            if (position != RecyclerView.NO_POSITION) {
                val model = list[position]
                if (v === btnOn) {
                    listener.onOnLightingClick(model.light_index)
                } else if (v === btnOff) {
                    listener.onOffLightingClick(model.light_index)
                }
            }

        }
    }

    /**
     * Row for the _AUTO types. Its menu and buttons work as in the plain row, but they call the
     * auto callbacks and also pass the switch state.
     */
    inner class LightingAutoViewHolder(onOffAutoView: View) : RecyclerView.ViewHolder(onOffAutoView), View.OnClickListener {

        val txtOnOffTitle: TextView = onOffAutoView.findViewById(R.id.txt_on_off_auto_title)


        val imgOnOffDevice: ImageView = onOffAutoView.findViewById(R.id.img_on_off_auto_device)

        val checkLightingOn: ImageView = onOffAutoView.findViewById(R.id.img_auto_on_check)
        val checkLightingOff: ImageView = onOffAutoView.findViewById(R.id.img_auto_off_check)


        private val btnOn: Button = onOffAutoView.findViewById(R.id.btn_on_off_auto_on)
        private val btnOff: Button = onOffAutoView.findViewById(R.id.btn_on_off_auto_off)
        internal val btnMenu: ImageView = onOffAutoView.findViewById(R.id.img_on_off_auto_menu)
        /**
         * The switch is public so onBindViewHolder can reset it. onClick reads it, and nothing in
         * this adapter listens to its changes.
         */
        val switchAuto: SwitchCompat = onOffAutoView.findViewById(R.id.switch_auto)


        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            btnMenu.setOnClickListener {
                val popupMenu = PopupMenu(context, btnMenu)
                popupMenu.inflate(R.menu.list_menu)
                popupMenu.setOnMenuItemClickListener { item ->
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener false
                    when (item.itemId) {
                        R.id.menu_delete -> {
                            val position = adapterPosition
                            val model = list[position]
                            listener.onAutoDeleteLightingClick(model.id)
                        }
                        R.id.menu_edit -> {
                            val position = adapterPosition
                            val model = list[position]
                            listener.onAutoEditLightingClick(model.id)
                        }
                    }
                    false
                }
                popupMenu.show()
            }
        }

        override fun onClick(v: View) {

            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val model = list[position]
                if (v === btnOn) {
                    // The switch value is read here, at click time, not stored at bind. A toggle
                    // made after binding is therefore what the listener receives.
                    listener.onAutoOnLightingClick(model.light_index, switchAuto.isChecked)

                } else if (v === btnOff) {
                    listener.onAutoOffLightingClick(model.light_index, switchAuto.isChecked)
                }
            }

        }
    }

    /**
     * Row for DANCER_LAMP. It adds a color button to the on/off buttons and the delete/edit menu.
     */
    inner class LightingDancerViewHolder(onOffDancerView: View) : RecyclerView.ViewHolder(onOffDancerView), View.OnClickListener {

        val txtOnOffDancerTitle: TextView = onOffDancerView.findViewById(R.id.txt_on_off_dancer_title)
        val imgOnOffDancerDevice: ImageView = onOffDancerView.findViewById(R.id.img_on_off_dancer_device)
        val checkDancerOn: ImageView = onOffDancerView.findViewById(R.id.img_dancer_on_check)
        val checkDancerOff: ImageView = onOffDancerView.findViewById(R.id.img_dancer_off_check)

        private val btnOn: Button = onOffDancerView.findViewById(R.id.btn_on_off_dancer_on)
        private val btnOff: Button = onOffDancerView.findViewById(R.id.btn_on_off_dancer_off)
        internal val btnMenu: ImageView = onOffDancerView.findViewById(R.id.img_on_off_dancer_menu)
        private val btnColor: ImageView = onOffDancerView.findViewById(R.id.img_on_off_color)


        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            // The color button shares the holder's onClick with the on and off buttons. The branch
            // is chosen there by which view was tapped.
            btnColor.setOnClickListener(this)
            btnMenu.setOnClickListener {
                val popupMenu = PopupMenu(context, btnMenu)
                popupMenu.inflate(R.menu.list_menu)
                popupMenu.setOnMenuItemClickListener { item ->
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener false
                    when (item.itemId) {
                        R.id.menu_delete -> {
                            val position = adapterPosition
                            val model = list[position]
                            listener.onDeleteDancerLightingClick(model.id)
                        }
                        R.id.menu_edit -> {
                            val position = adapterPosition
                            val model = list[position]
                            listener.onEditDancerLightingClick(model.id)
                        }
                    }
                    false
                }
                popupMenu.show()
            }
        }

        override fun onClick(v: View) {

            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val model = list[position]
                if (v === btnOn) {
                    listener.onOnDancerLightingClick(model.light_index)
                } else if (v === btnOff) {
                    listener.onOffDancerLightingClick(model.light_index)
                } else if (v === btnColor) {
                    // The color request carries only the light_index. Choosing the color is left
                    // to the listener.
                    listener.onColorDancerLightingClick(model.light_index)
                }
            }
        }
    }
}
