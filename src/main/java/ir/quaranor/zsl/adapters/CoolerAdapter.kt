/*
 * Shows a list of Cooler items in a RecyclerView, using one of two row layouts chosen by each
 * cooler's type string. getItemViewType maps the type to a view-type code, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills in the title, the on/off
 * check marks and the device icon. Each holder turns button taps and popup-menu choices into
 * listener calls that carry the row's adapter position at the moment of the click. The adapter
 * only reads the list, so changes to it appear only after the adapter is notified.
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
import ir.quaranor.zsl.models.Cooler

/**
 * The context is used to build popup menus, and positions passed to the listener are indexes into
 * list.
 */
class CoolerAdapter(
    private val context: Context,
    private val list: List<Cooler>,
    private val listener: OnCoolerClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; the only
     * requirement is that the two values differ.
     */
    private val onOffLayout = 0
    private val onOffNewLayout = 1

    /**
     * Every callback receives an index into list. The first four are called from OnOffViewHolder
     * rows and the last five from OnOffNewViewHolder rows, where edit and delete go to the
     * onOpenClose methods.
     */
    interface OnCoolerClickListener {
        fun onOnOffOnCoolerClick(position: Int)
        fun onOnOffOffCoolerClick(position: Int)
        fun onOnOffEditCoolerClick(position: Int)
        fun onOnOffDeleteCoolerClick(position: Int)

        fun onOnOffNewOnCoolerClick(position: Int)
        fun onOnOffNewOffCoolerClick(position: Int)
        fun onOnOffNewTempCoolerClick(position: Int)
        fun onOpenCloseEditCoolerClick(position: Int)
        fun onOpenCloseDeleteCoolerClick(position: Int)

    }

    /**
     * Holder for item_on_off rows; its views are looked up once here and then reused on every
     * bind.
     */
    inner class OnOffViewHolder(onOffView: View) : RecyclerView.ViewHolder(onOffView),
        View.OnClickListener {
        val txtOnOffTitle: TextView = onOffView.findViewById(R.id.txt_on_off_title)
        val imgOnOffDevice: ImageView = onOffView.findViewById(R.id.img_on_off_device)
        val checkOnOffOn: ImageView = onOffView.findViewById(R.id.img_on_check)
        val checkOnOffOff: ImageView = onOffView.findViewById(R.id.img_off_check)

        private val btnOn: Button = onOffView.findViewById(R.id.btn_on_off_on)
        private val btnOff: Button = onOffView.findViewById(R.id.btn_on_off_off)
        internal val btnMenu: ImageView = onOffView.findViewById(R.id.img_on_off_menu)

        /**
         * Listeners are attached once per holder, not on each bind, so they stay in place when the
         * holder is recycled, and they read the position only when a click happens.
         */
        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            // A new PopupMenu anchored to the menu icon is built on each tap.
            btnMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val menu: PopupMenu =
                        PopupMenu(context, btnMenu)
                    menu.inflate(R.menu.list_menu)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // The menu can outlive the row, for example when the item is removed
                            // while the menu is open, and adapterPosition is then NO_POSITION; no
                            // callback fires in that case.
                            if (adapterPosition == RecyclerView.NO_POSITION) return false
                            when (item!!.itemId) {
                                R.id.menu_delete -> {
                                    val position: Int = adapterPosition
                                    listener.onOnOffDeleteCoolerClick(position)
                                }
                                R.id.menu_edit -> {
                                    val position: Int = adapterPosition
                                    listener.onOnOffEditCoolerClick(position)
                                }
                            }
                            // Returns false both for the delete and edit ids and for any other id;
                            // ids other than those two are ignored.
                            return false
                        }
                    })
                    menu.show()
                }
            })
        }

        /**
         * Both buttons share this handler, which tells them apart by comparing view identity.
         */
        override fun onClick(view: View?) {
            val position: Int = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                if (view == btnOn) {
                    listener.onOnOffOnCoolerClick(position)
                } else if (view == btnOff) {
                    listener.onOnOffOffCoolerClick(position)
                }
            }
        }


    }

    /**
     * Holder for item_on_off_cooler rows; it adds a temperature icon that reports through
     * onOnOffNewTempCoolerClick.
     */
    inner class OnOffNewViewHolder(onOffNewView: View) : RecyclerView.ViewHolder(onOffNewView),
        View.OnClickListener {
        val onOffNewTitle: TextView = onOffNewView.findViewById(R.id.txt_on_off_title_cooler)
        val onOffNewDevice: ImageView = onOffNewView.findViewById(R.id.img_on_off_cooler)
        val checkCoolerOn: ImageView = onOffNewView.findViewById(R.id.img_on_check)
        val checkCoolerOff: ImageView = onOffNewView.findViewById(R.id.img_off_check)

        private val btnOn: Button = onOffNewView.findViewById(R.id.btn_on_off_on_cooler)
        private val btnOff: Button = onOffNewView.findViewById(R.id.btn_on_off_off_cooler)
        internal val btnMenu: ImageView = onOffNewView.findViewById(R.id.img_on_off_menu_cooler)
        private val btnTemp: ImageView = onOffNewView.findViewById(R.id.img_temp)

        init {
            btnOn.setOnClickListener(this)
            btnOff.setOnClickListener(this)
            btnTemp.setOnClickListener(this)
            btnMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val menu: PopupMenu =
                        PopupMenu(context, btnMenu)
                    menu.inflate(R.menu.list_menu)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Same stale-row guard as in OnOffViewHolder.
                            if (adapterPosition == RecyclerView.NO_POSITION) return false
                            when (item!!.itemId) {
                                R.id.menu_delete -> {
                                    val position: Int = adapterPosition
                                    listener.onOpenCloseDeleteCoolerClick(position)
                                }
                                R.id.menu_edit -> {
                                    val position: Int = adapterPosition
                                    listener.onOpenCloseEditCoolerClick(position)
                                }
                            }
                            return false
                        }
                    })
                    menu.show()
                }
            })
        }

        /**
         * Handles on, off and temperature taps, dispatched by which view was clicked.
         */
        override fun onClick(view: View?) {
            val position: Int = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                if (view == btnOn) {
                    listener.onOnOffNewOnCoolerClick(position)
                } else if (view == btnOff) {
                    listener.onOnOffNewOffCoolerClick(position)
                } else if (view == btnTemp) {
                    listener.onOnOffNewTempCoolerClick(position)
                }
            }
        }

    }

    /**
     * Any view type other than the two known codes falls back to the item_on_off layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == onOffLayout) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_on_off, parent, false)
            return OnOffViewHolder(view)
        } else if (viewType == onOffNewLayout) {
            val viewNew: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_on_off_cooler, parent, false)
            return OnOffNewViewHolder(viewNew)
        }

        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_on_off, parent, false)
        return OnOffViewHolder(view)
    }

    /**
     * The same steps are repeated for each holder class, because their view fields have different
     * names.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val cooler = list[position]

        if (holder is OnOffViewHolder) {
            val onOffVh: OnOffViewHolder = holder
            onOffVh.txtOnOffTitle.text = cooler.title

            // Both marks are set on every bind, so a recycled row never keeps the previous row's
            // marks. For example, status "1" hides the off mark and shows the on mark, and a
            // status such as "2" hides both. INVISIBLE keeps the space the marks take up.
            when (cooler.status) {
                "0" -> {
                    onOffVh.checkOnOffOff.visibility = View.VISIBLE
                    onOffVh.checkOnOffOn.visibility = View.INVISIBLE
                }
                "1" -> {
                    onOffVh.checkOnOffOff.visibility = View.INVISIBLE
                    onOffVh.checkOnOffOn.visibility = View.VISIBLE
                }
                else -> {
                    onOffVh.checkOnOffOff.visibility = View.INVISIBLE
                    onOffVh.checkOnOffOn.visibility = View.INVISIBLE
                }
            }

            // Only the older type strings match here. For any other type setImageResource is not
            // called, so the image stays whatever the layout or an earlier bound row left in it.
            when (cooler.type) {
                "WINDOW_COOLER" -> onOffVh.imgOnOffDevice.setImageResource(R.drawable.ic_window_cooler)
                "TWO_PIECES_COOLER" -> onOffVh.imgOnOffDevice.setImageResource(R.drawable.ic_two_pieces_cooler)
                "STANDING_COOLER" -> onOffVh.imgOnOffDevice.setImageResource(R.drawable.ic_standing_cooler)
            }


        } else if (holder is OnOffNewViewHolder) {
            val onOffNewVh: OnOffNewViewHolder = holder
            onOffNewVh.onOffNewTitle.text = cooler.title

            when (cooler.status) {
                "0" -> {
                    onOffNewVh.checkCoolerOff.visibility = View.VISIBLE
                    onOffNewVh.checkCoolerOn.visibility = View.INVISIBLE
                }
                "1" -> {
                    onOffNewVh.checkCoolerOff.visibility = View.INVISIBLE
                    onOffNewVh.checkCoolerOn.visibility = View.VISIBLE
                }
                else -> {
                    onOffNewVh.checkCoolerOff.visibility = View.INVISIBLE
                    onOffNewVh.checkCoolerOn.visibility = View.INVISIBLE
                }
            }


            // Only the three _NEW types match here; an unmatched type keeps the previous image in
            // the same way.
            when (cooler.type) {
                "WINDOW_COOLER_NEW" -> onOffNewVh.onOffNewDevice.setImageResource(R.drawable.ic_window_cooler)
                "STANDING_COOLER_NEW" -> onOffNewVh.onOffNewDevice.setImageResource(R.drawable.ic_standing_cooler)
                "TWO_PIECES_COOLER_NEW" -> onOffNewVh.onOffNewDevice.setImageResource(R.drawable.ic_two_pieces_cooler)


            }


        }
    }

    /**
     * The type is compared exactly, case included. For example, "STANDING_COOLER_NEW" gives
     * onOffNewLayout (1) and an item_on_off_cooler row, while "STANDING_COOLER" or an unknown
     * string gives onOffLayout (0).
     */
    override fun getItemViewType(position: Int): Int {

        return when (list[position].type) {
            "WINDOW_COOLER_NEW" -> onOffNewLayout
            "STANDING_COOLER_NEW" -> onOffNewLayout
            "WINDOW_COOLER" -> onOffLayout
            "TWO_PIECES_COOLER_NEW" -> onOffNewLayout
            "TWO_PIECES_COOLER" -> onOffLayout
            "STANDING_COOLER" -> onOffLayout
            else -> onOffLayout
        }


    }

    /**
     * Positions range from 0 to size minus 1; an empty list shows no rows.
     */
    override fun getItemCount() = list.size

}
