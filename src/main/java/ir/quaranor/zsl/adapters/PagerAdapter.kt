/*
 * Supplies pages to a ViewPager from two parallel lists, fragments and titles, which addFragment
 * keeps the same length and order. Only the page on screen is moved to the resumed state.
 */
package ir.quaranor.zsl.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PagerAdapter(fm:FragmentManager): FragmentPagerAdapter(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

   private val titleList = ArrayList<String>()
   private val fragmentList = ArrayList<Fragment>()

   override fun getCount(): Int {
      return fragmentList.size
   }

   override fun getItem(position: Int): Fragment {
      // Returns the instance given to addFragment, not a newly created fragment.
      return fragmentList[position]
   }

   override fun getPageTitle(position: Int): CharSequence {
      return titleList[position]
   }

   fun addFragment(fragment: Fragment, title: String){
      fragmentList.add(fragment)
      titleList.add(title)
   }
}
