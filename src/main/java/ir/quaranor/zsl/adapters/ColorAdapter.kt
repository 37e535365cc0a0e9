/*
 * Shows a list of Color items as cards, each with its title and a swatch filled from its hex code
 * with # added in front. A tap reports the title, code and position to the OnColorClickListener,
 * stores the position in row_index and rebinds the whole list. After the rebind, the tapped card
 * has a light grey background and the rest are white. The clicked flag forces the first card ever
 * bound to white, so no card looks selected on first display even though row_index starts at 0.
 */
package ir.quaranor.zsl.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.models.Color

class ColorAdapter(
    private val context: Context,
    private var list: ArrayList<Color>,
    private val listener: OnColorClickListener
) : RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {

    /**
     * Position drawn as selected; it starts at 0 and changes only through a tap on a bound card.
     */
    private var row_index: Int = 0
    private var clicked = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val color = list[position]
        holder.txtTitle.text = color.title
        // Codes are expected without the leading #, for example ff0000 becomes #ff0000; parseColor
        // throws on a malformed code.
        holder.viewColor.setBackgroundColor(android.graphics.Color.parseColor("#" + color.code))

        // This listener replaces the one set in the holder's init block, so taps on a bound card
        // are handled here.
        holder.cardColor.setOnClickListener(View.OnClickListener {
            listener.onItemClick(color.title, color.code, position)
            row_index = position
            // A full rebind is needed because the previously selected card must also be redrawn
            // white.
            notifyDataSetChanged()
        })
        if (row_index == position) {
            holder.cardColor.setBackgroundColor(android.graphics.Color.parseColor("#efefef"))
        } else {
            holder.cardColor.setBackgroundColor(android.graphics.Color.parseColor("#ffffff"))
        }
        if (clicked == 0) {
            holder.cardColor.setBackgroundColor(android.graphics.Color.parseColor("#ffffff"))
            clicked = 1
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Implemented by the host to receive the tapped color's title, code and adapter position.
     */
    interface OnColorClickListener {
        fun onItemClick(title: String, code: String, position: Int)
    }

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val txtTitle: TextView = itemView.findViewById(R.id.txt_color)
        val viewColor: View = itemView.findViewById(R.id.view_color)
        val cardColor : CardView = itemView.findViewById(R.id.card_color)

        init {
            cardColor.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position: Int = adapterPosition
            val color = list[position]
            if (position != RecyclerView.NO_POSITION) {
                if (view == itemView){
                    listener.onItemClick(color.title, color.code, position)
                }
            }
        }

    }
}
