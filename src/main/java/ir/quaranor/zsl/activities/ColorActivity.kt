/*
 * Hosts three tabbed color screens: palette, color picker and dancer picker. A bottom navigation
 * bar switches between them, and each tab is shown in a single fragment container. The palette tab
 * is loaded at first creation. Every later tab change goes through loadFragment, which swaps the
 * container's contents.
 */
package ir.quaranor.zsl.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.fragments.ColorPickerFragment
import ir.quaranor.zsl.fragments.DancerPickerFragment
import ir.quaranor.zsl.fragments.PaletteFragment

class ColorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color)

        val bottomNavigationView = this.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Turns off the sideways shift of items when one is selected, so the bar's items keep
        // their positions.
        bottomNavigationView.isItemHorizontalTranslationEnabled = false

        // Runs on the first creation only; on recreation the fragment manager restores the
        // fragment of the selected tab.
        if (savedInstanceState == null) loadFragment(PaletteFragment())

        // Each selection builds a new fragment instance, so a tab's fragment state is not carried
        // over when the user switches away and back.
        this.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            .setOnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_palette -> {
                        loadFragment(PaletteFragment())
                        return@setOnNavigationItemSelectedListener true
                    }

                    R.id.nav_color_picker -> {
                        loadFragment(ColorPickerFragment())
                        return@setOnNavigationItemSelectedListener true
                    }

                    R.id.nav_dancer -> {
                        loadFragment(DancerPickerFragment())
                        return@setOnNavigationItemSelectedListener true
                    }

                }
                // Returning false leaves the bar's selection unchanged for any id not handled
                // above.
                return@setOnNavigationItemSelectedListener false
            }
    }

    /**
     * replace removes whichever fragment is in the container. The transaction is not added to the
     * back stack, so Back leaves the activity instead of stepping through tabs, and commit applies
     * the change asynchronously.
     */
    private fun loadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
