/*
 * Displays a list of Plug devices in a RecyclerView, drawing each row with one of four layouts
 * picked from the device's type string and sending the row's button and menu taps to an
 * OnPlugClickListener. getItemViewType maps the type to a layout constant, onCreateViewHolder
 * turns that constant into the matching holder, and onBindViewHolder fills the holder from the
 * device's title, status and type. Each holder wires its own buttons and a popup menu once, when
 * it is created, and reads its adapter position only when a tap happens. Data, context and
 * listener are fixed at construction and shared by all holders.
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
import ir.quaranor.zsl.models.Plug

/**
 * The list is read by index on every bind and type query, so it must match the items the
 * RecyclerView was told about; the adapter holds no copy of its own.
 */
class PlugAdapter(private val context: Context, private val list: List<Plug>, private val listener: OnPlugClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids; getItemViewType returns them and onCreateViewHolder branches on them, so the
     * two methods must keep the same values.
     */
    private val onOffLayout = 0
    private val openCloseLayout = 1
    private val openLayout = 2
    private val closeLayout = 3


    /**
     * Zero devices gives zero rows and no holder is ever created.
     */
    override fun getItemCount() = list.size


    /**
     * Builds an empty holder for a view type; binding fills it later. For example, viewType 1
     * inflates item_open_close into an OpenCloseViewHolder. Inflating with attachToRoot false lets
     * the RecyclerView attach the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == onOffLayout -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_on_off, parent, false)
                OnOffViewHolder(view)
            }
            viewType == openCloseLayout -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_open_close, parent, false)
                OpenCloseViewHolder(view)
            }
            viewType == openLayout -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_device_open, parent, false)
                OpenViewHolder(view)
            }
            viewType == closeLayout -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_device_close, parent, false)
                CloseViewHolder(view)
            }
            else -> {
                // Any unexpected view type falls back to the on/off row, matching the fallback in
                // getItemViewType.
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_on_off, parent, false)
                OnOffViewHolder(view)
            }
        }
    }


    /**
     * Dispatches on the holder's class, not on the view type, so each branch can use that holder's
     * fields. Trace: a device with type "FAUCET" and status "1" gets view type 1, an
     * OpenCloseViewHolder, the open check shown, the close check hidden and the faucet icon.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders are reused across rows, so every branch below sets each status view in every
        // case; skipping one would leave the state of the row last shown in that holder.
        val device = list[position]

        if (holder is OnOffViewHolder) {
            holder.txtOnOffTitle.text = device.title

            // Status is compared as a string: "0" shows only the off check, "1" only the on check,
            // and any other value, empty included, hides both.
            when (device.status) {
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

            // Only these five types set an icon here; for any other type that reaches this holder
            // through the fallback, the ImageView keeps the drawable it already holds.
            when (device.type) {
                "WATER_PUMP" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_water_pump)
                "GAS" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_gas)
                "TEA" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_tea)
                "PLUG" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_plug)
                "COFFEE" -> holder.imgOnOffDevice.setImageResource(R.drawable.ic_coffee)
            }
        } else if (holder is OpenCloseViewHolder) {
            holder.txtOpenCloseTitle.text = device.title

            // Same rule as the on/off row: "0" marks the close check, "1" the open check, anything
            // else hides both.
            when (device.status) {
                "0" -> {
                    holder.checkOpenCloseClose.visibility = View.VISIBLE
                    holder.checkOpenCloseOpen.visibility = View.INVISIBLE
                }
                "1" -> {
                    holder.checkOpenCloseClose.visibility = View.INVISIBLE
                    holder.checkOpenCloseOpen.visibility = View.VISIBLE
                }
                else -> {
                    holder.checkOpenCloseClose.visibility = View.INVISIBLE
                    holder.checkOpenCloseOpen.visibility = View.INVISIBLE
                }
            }

            // FAUCET is the only type routed to this layout, so it is the only icon case.
            when (device.type) {
                "FAUCET" -> holder.imgOpenCloseDevice.setImageResource(R.drawable.ic_faucet)
            }
        } else if (holder is OpenViewHolder) {
            holder.txtOpenTitle.text = device.title

            // The status text is shown with one fixed label for "0" and another for "1"; other
            // values hide the label but keep its space, since INVISIBLE still takes up layout
            // room.
            when (device.status) {
                "0" -> {
                    holder.txtOpenStatus.visibility = View.VISIBLE
                    holder.txtOpenStatus.text = "(بسته)"
                }
                "1" -> {
                    holder.txtOpenStatus.visibility = View.VISIBLE
                    holder.txtOpenStatus.text = "(باز)"
                }
                else -> holder.txtOpenStatus.visibility = View.INVISIBLE
            }

            // Only SCREEN_OPEN is routed to this layout.
            when (device.type) {
                "SCREEN_OPEN" -> holder.imgOpenDevice.setImageResource(R.drawable.ic_screen_open)
            }
        } else if (holder is CloseViewHolder) {
            holder.txtCloseTitle.text = device.title

            // Uses the same "0" and "1" labels as the open row, so both door layouts show status
            // the same way.
            when (device.status) {
                "0" -> {
                    holder.txtCloseStatus.visibility = View.VISIBLE
                    holder.txtCloseStatus.text = "(بسته)"
                }
                "1" -> {
                    holder.txtCloseStatus.visibility = View.VISIBLE
                    holder.txtCloseStatus.text = "(باز)"
                }
                else -> holder.txtCloseStatus.visibility = View.INVISIBLE
            }

            // Only SCREEN_CLOSE is routed to this layout.
            when (device.type) {
                "SCREEN_CLOSE" -> holder.imgCloseDevice.setImageResource(R.drawable.ic_screen_close)
            }
        }
    }


    /**
     * Five on/off types share layout 0, FAUCET uses 1, SCREEN_OPEN uses 2 and SCREEN_CLOSE uses 3.
     * Matching is exact and case-sensitive, so "plug" or an empty type falls to the on/off layout.
     */
    override fun getItemViewType(position: Int): Int {
        val element = list[position]
        return when (element.type) {
            "WATER_PUMP" -> onOffLayout
            "GAS" -> onOffLayout
            "TEA" -> onOffLayout
            "PLUG" -> onOffLayout
            "COFFEE" -> onOffLayout
            "FAUCET" -> openCloseLayout
            "SCREEN_OPEN" -> openLayout
            "SCREEN_CLOSE" -> closeLayout
            else -> onOffLayout
        }
    }


    /**
     * Callbacks receive the row's adapter position at tap time; the implementer maps it back to
     * the list. Each holder calls only its own group.
     */
    interface OnPlugClickListener {
        fun onOnOffOnLightingClick(position: Int)
        fun onOnOffOffLightingClick(position: Int)
        fun onOnOffEditLightingClick(position: Int)
        fun onOnOffDeleteLightingClick(position: Int)

        fun onOpenCloseOnLightingClick(position: Int)
        fun onOpenCloseOffLightingClick(position: Int)
        fun onOpenCloseEditLightingClick(position: Int)
        fun onOpenCloseDeleteLightingClick(position: Int)

        /**
         * The open and close door rows have a single action button each, so their groups have no
         * paired on/off callbacks.
         */
        fun onOpenDoorClick(position: Int)
        fun onOpenDeleteDoorClick(position: Int)
        fun onOpenEditDoorClick(position: Int)

        fun onCloseDoorClick(position: Int)
        fun onCloseDeleteDoorClick(position: Int)
        fun onCloseEditDoorClick(position: Int)
    }


    /**
     * Inner class so it can reach the adapter's context and listener. The on and off buttons share
     * this holder's onClick, and the menu icon gets its own listener.
     */
    inner class OnOffViewHolder(onOffView: View) : RecyclerView.ViewHolder(onOffView), View.OnClickListener {
        val txtOnOffTitle: TextView = onOffView.findViewById(R.id.txt_on_off_title)
        val imgOnOffDevice: ImageView = onOffView.findViewById(R.id.img_on_off_device)
        val checkOnOffOn: ImageView = onOffView.findViewById(R.id.img_on_check)
        val checkOnOffOff: ImageView = onOffView.findViewById(R.id.img_off_check)
        private val btnOn: Button = onOffView.findViewById(R.id.btn_on_off_on)
        private val btnOff: Button = onOffView.findViewById(R.id.btn_on_off_off)
        private val btnMenu: ImageView = onOffView.findViewById(R.id.img_on_off_menu)

        /**
         * Listeners are attached once per holder rather than on each bind, so they must not
         * capture a position; they look it up when tapped.
         */
        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            // A new PopupMenu is built on each tap, anchored to the menu icon, with edit and
            // delete items from list_menu.
            btnMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val pm = PopupMenu(context, btnMenu)
                    pm.inflate(R.menu.list_menu)

                    pm.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // The row may have been removed or the data changed while the menu was
                            // open; NO_POSITION then means there is no valid row to report, so
                            // nothing is called.
                            if (adapterPosition == RecyclerView.NO_POSITION) return false
                            // The position is read again after the check, so the listener gets the
                            // row as it stands when the item is chosen.
                            return when (item!!.itemId) {
                                R.id.menu_edit -> {
                                    val position = adapterPosition
                                    listener.onOnOffEditLightingClick(position)
                                    // Every branch returns false, reporting the menu click as not
                                    // consumed to PopupMenu.
                                    false
                                }
                                R.id.menu_delete -> {
                                    val position = adapterPosition
                                    listener.onOnOffDeleteLightingClick(position)
                                    false
                                }
                                else -> false
                            }
                        }
                    })

                    pm.show()
                }
            })
        }

        /**
         * The position is taken at click time, since rows can move after binding; a NO_POSITION
         * tap, for example during a pending data change, is ignored.
         */
        override fun onClick(view: View?) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // Compares the clicked view with the button fields by reference to tell on from off; a
            // click from any other view matches no branch and does nothing.
            when (view) {
                btnOn -> listener.onOnOffOnLightingClick(position)
                btnOff -> listener.onOnOffOffLightingClick(position)
            }
        }
    }


    /**
     * Same structure as OnOffViewHolder, with open and close buttons in place of on and off, and
     * the OpenClose group of callbacks.
     */
    inner class OpenCloseViewHolder(openCloseView: View) : RecyclerView.ViewHolder(openCloseView), View.OnClickListener {
        val txtOpenCloseTitle: TextView = openCloseView.findViewById(R.id.txt_open_close_title)
        val imgOpenCloseDevice: ImageView = openCloseView.findViewById(R.id.img_open_close_device)
        val checkOpenCloseOpen: ImageView = openCloseView.findViewById(R.id.img_open_check)
        val checkOpenCloseClose: ImageView = openCloseView.findViewById(R.id.img_close_check)
        private val btnOn: Button = openCloseView.findViewById(R.id.btn_open_close_open)
        private val btnOff: Button = openCloseView.findViewById(R.id.btn_open_close_close)
        private val btnMenu: ImageView = openCloseView.findViewById(R.id.img_open_close_menu)

        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            btnMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val pm = PopupMenu(context, btnMenu)
                    pm.inflate(R.menu.list_menu)

                    pm.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Skips the callback when the row no longer has an adapter position.
                            if (adapterPosition == RecyclerView.NO_POSITION) return false
                            return when (item!!.itemId) {
                                R.id.menu_edit -> {
                                    val position = adapterPosition
                                    listener.onOpenCloseEditLightingClick(position)
                                    false
                                }
                                R.id.menu_delete -> {
                                    val position = adapterPosition
                                    listener.onOpenCloseDeleteLightingClick(position)
                                    false
                                }
                                else -> false
                            }
                        }
                    })

                    pm.show()
                }
            })
        }

        /**
         * Open maps to the On callback and close to the Off callback of the OpenClose group.
         */
        override fun onClick(v: View?) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            when (v) {
                btnOn -> listener.onOpenCloseOnLightingClick(position)
                btnOff -> listener.onOpenCloseOffLightingClick(position)
            }
        }
    }


    /**
     * One-button door row: btnOpen and the menu are the only listened views, and the status is a
     * text label instead of check icons.
     */
    inner class OpenViewHolder(openView: View) : RecyclerView.ViewHolder(openView), View.OnClickListener {
        val txtOpenTitle: TextView = openView.findViewById(R.id.txt_open_device)
        val imgOpenDevice: ImageView = openView.findViewById(R.id.img_open_device)
        val txtOpenStatus: TextView = openView.findViewById(R.id.txt_open_device_status)
        private val btnOpen: Button = openView.findViewById(R.id.btn_open_open)
        private val btnMenu: ImageView = openView.findViewById(R.id.img_open_menu)

        init {
            btnOpen.setOnClickListener(this)
            // Edit and delete go to the Open door callbacks, so the listener can tell which door
            // row the request came from.
            btnMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val pm = PopupMenu(context, btnMenu)
                    pm.inflate(R.menu.list_menu)

                    pm.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Same position guard as the other rows: a stale row reports nothing
                            // and returns false.
                            if (adapterPosition == RecyclerView.NO_POSITION) return false
                            return when (item!!.itemId) {
                                R.id.menu_edit -> {
                                    val position = adapterPosition
                                    listener.onOpenEditDoorClick(position)
                                    false
                                }
                                R.id.menu_delete -> {
                                    val position = adapterPosition
                                    listener.onOpenDeleteDoorClick(position)
                                    false
                                }
                                else -> false
                            }
                        }
                    })

                    pm.show()
                }
            })
        }

        /**
         * Only btnOpen is registered with this listener, so the single branch covers every click
         * it receives.
         */
        override fun onClick(view: View?) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            when (view) {
                btnOpen -> listener.onOpenDoorClick(position)
            }
        }
    }


    /**
     * Mirror of OpenViewHolder for the close screen, calling the Close door group of callbacks.
     */
    inner class CloseViewHolder(closeView: View) : RecyclerView.ViewHolder(closeView), View.OnClickListener {
        val txtCloseTitle: TextView = closeView.findViewById(R.id.txt_close_device)
        val txtCloseStatus: TextView = closeView.findViewById(R.id.txt_close_device_status)
        val imgCloseDevice: ImageView = closeView.findViewById(R.id.img_close_device)
        private val btnClose: Button = closeView.findViewById(R.id.btn_close_close)
        private val btnMenu: ImageView = closeView.findViewById(R.id.img_close_menu)

        init {
            btnClose.setOnClickListener(this)
            btnMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val pm = PopupMenu(context, btnMenu)
                    pm.inflate(R.menu.list_menu)

                    pm.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // The position is checked here and read again in each branch before
                            // calling the listener.
                            if (adapterPosition == RecyclerView.NO_POSITION) return false
                            return when (item!!.itemId) {
                                R.id.menu_edit -> {
                                    val position = adapterPosition
                                    listener.onCloseEditDoorClick(position)
                                    false
                                }
                                R.id.menu_delete -> {
                                    val position = adapterPosition
                                    listener.onCloseDeleteDoorClick(position)
                                    false
                                }
                                else -> false
                            }
                        }
                    })

                    pm.show()
                }
            })
        }

        /**
         * Reads the position when the button is tapped and ignores the tap when the holder has no
         * adapter position.
         */
        override fun onClick(view: View?) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            when (view) {
                btnClose -> listener.onCloseDoorClick(position)
            }
        }
    }
}
