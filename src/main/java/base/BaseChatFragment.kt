package base

import androidx.fragment.app.Fragment

abstract class BaseChatFragment : Fragment() {
    /** Handles a back press; true when the fragment consumed it. */
    open fun onBackPressed(): Boolean = false
}
