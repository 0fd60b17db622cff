/*
 * Shows a chat's images full-screen in a swipeable pager, with a toolbar that shows the current
 * image's sender and date and offers share and save actions. onViewCreated hides the host
 * ChatActivity's toolbar and gets an activity-scoped ImageViewerViewModel. It then posts
 * setupToolbar, which reads the arguments, loads the chat's images, collects them into the adapter
 * and jumps to the image whose imageid matches message_id. Each resume goes full-screen and
 * registers a local receiver that toggles the toolbar and system bars, and each pause unregisters
 * it. onDestroyView and onDestroy put the window's bars, colors and cutout mode back.
 */
package app.chat.fragment

import adapters.ImagePagerAdapter
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import base.BaseChatFragment
import com.zoho.livechat.android.R.attr as AttrRes
import com.zoho.livechat.android.R.color as ColorRes
import com.zoho.livechat.android.R.id as IdRes
import com.zoho.livechat.android.R.layout as LayoutRes
import com.zoho.livechat.android.R.menu as MenuRes
import com.zoho.livechat.android.R.string as StringRes
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ImageViewerViewModel
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import common.DisplayUtil
import extensions.ContextUtil
import extensions.SystemUiUtil
import extensions.TimeFormatter
import extensions.ToolbarUtil
import files.FileUtil
import text.TextFormatter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Starts messageId, fileName, mimeType, timestamp and file from the arguments; onPageSelected
 * replaces them as the user swipes, and the menu actions read them.
 */
internal class ImageViewerFragment : BaseChatFragment() {
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is started; the result goes to onPermissionResult.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()){
        onPermissionResult(it)
    }
    /**
     * onDestroyView runs the stored callback last, after restoring the window; a later call
     * replaces an earlier callback.
     */
    fun setOnDestroyViewCallback(callback: () -> Unit) {
        onDestroyViewCallback = callback
    }

    companion object{
        /**
         * The toolbar receiver's IntentFilter matches this action, so any local broadcast carrying
         * it toggles the toolbar.
         */
        const val ACTION_TOOLBAR_VISIBILITY_CHANGE = "201"
    }
    private lateinit var viewModel: ImageViewerViewModel
    private var toolbarReceiver: BroadcastReceiver? = null
    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter
    private var messageId: String =""
    private var fileName: String =""
    private var mimeType: String = ""
    private var timestamp: Long = 0
    private var chatId: String =""
    private var displayName: CharSequence = ""
    private var file: File? = null
    /**
     * Set true before share or a permission request so the pause those cause skips restoring the
     * host toolbar; onResume resets it to false.
     */
    private var suppressReceiver: Boolean = false
    /**
     * Defaults to a no-op so onDestroyView can call it unconditionally.
     */
    private var onDestroyViewCallback: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_image_viewer, container, false)
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // onViewCreated creates the receiver, so it is non-null here; unregistering stops
            // toggles while the fragment is not resumed.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(toolbarReceiver!!)
            if(!suppressReceiver) {
                (activity as? ChatActivity)?.setToolbarVisibility(View.VISIBLE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // Posting to the toolbar defers full-screen setup and receiver registration until the
            // view's pending layout has run.
            toolbar.post {
                setupAfterLayout()
            }
        }
        suppressReceiver = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes setupAfterLayout's full-screen state: bars shown, status bar back to the theme's
        // status_bar_color attribute, navigation bar black, then the callback runs.
        SystemUiUtil.setSystemBarsVisible(activity, true)
        SystemUiUtil.setFullScreen(activity,false)
        activity?.window?.statusBarColor = ResourceUtil.getColorAttribute(requireContext(),AttrRes.status_bar_color)
        activity?.window?.navigationBarColor = Color.BLACK
        onDestroyViewCallback()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the view model and its loaded images outlive this fragment's
        // view.
        viewModel = ViewModelProvider(requireActivity()).get(ImageViewerViewModel::class.java)
        // From API 28 lets content draw into the short-edge display cutout; onDestroy resets the
        // mode to default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.run {
                val params = activity?.window?.attributes
                if (params != null) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                // Reassigning attributes is what applies the changed cutout mode to the window.
                attributes = params
            }
        }
        // Created once per fragment instance, so every resume and pause registers and unregisters
        // the same receiver object.
        if (toolbarReceiver == null) {
            toolbarReceiver = createToolbarReceiver()
        }

        imagePager = view.findViewById(IdRes.image_pager)
        imagePager.setBackgroundColor(Color.BLACK)
        if (activity != null) {
            (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
        }
        toolbar = view.findViewById(IdRes.toolbar)
        val toolbarLayoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
        // Keeps the toolbar below the status bar, since the fragment draws full-screen behind it.
        toolbarLayoutParams.topMargin = DisplayUtil.getStatusBarHeight()
        toolbar.layoutParams = toolbarLayoutParams
        toolbar.post {
            setupToolbar()
        }

    }

    // Toggles the toolbar and the system bars on each broadcast.
    private fun createToolbarReceiver() = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // VISIBLE becomes INVISIBLE with the system bars hidden; any other state becomes
            // VISIBLE with the bars shown and recolored. INVISIBLE keeps the toolbar's space in
            // the layout.
            toolbar.visibility = if (toolbar.visibility == View.VISIBLE) {
                SystemUiUtil.setSystemBarsVisible(activity, false)
                View.INVISIBLE
            } else {
                SystemUiUtil.setSystemBarsVisible(activity, true)
                updateSystemBarColors()
                View.VISIBLE
            }

            // Below API 30 the status-bar top margin set in onViewCreated drops to 0 on the first
            // toggle and nothing here sets it back for this view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val layoutParams = toolbar.layoutParams
                val marginParams = layoutParams as? ViewGroup.MarginLayoutParams
                val topMargin = marginParams?.topMargin ?: 0

                if (topMargin != 0) {
                    val constraintLayoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
                    constraintLayoutParams.topMargin = 0
                    toolbar.layoutParams = constraintLayoutParams
                }
            }


        }

    }
    private fun setupAfterLayout() {
        SystemUiUtil.setFullScreen(activity,true)
        updateSystemBarColors()
        (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
        if(!suppressReceiver) {
            // Registers with the app-local broadcast manager, matching only
            // ACTION_TOOLBAR_VISIBILITY_CHANGE.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(toolbarReceiver!!, IntentFilter(ACTION_TOOLBAR_VISIBILITY_CHANGE))
        }
    }
    private fun setupToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.run {
                val params = activity?.window?.attributes
                if (params != null) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                attributes = params
            }
        }
        context?.let{
            toolbar.navigationIcon?.colorFilter = PorterDuffColorFilter(ResourceUtil.getColorAttribute(it,AttrRes.toolbar_navigation_icon_color), PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        toolbar.inflateMenu(MenuRes.image_viewer)
        // The theme's toolbar_overflow_icon drawable replaces the overflow icon only when it
        // resolves; the icon is tinted either way.
        toolbar.overflowIcon?.let {
            val overflowIconResId = ContextUtil.getResourceIdAttribute(toolbar.context, AttrRes.toolbar_overflow_icon)
            val childIcon = ResourcesCompat.getDrawable(resources, overflowIconResId, toolbar.context.theme);
            if (childIcon != null) {
                toolbar.overflowIcon = childIcon
            }
            toolbar.overflowIcon?.colorFilter = PorterDuffColorFilter(
                ContextUtil.getColorAttribute(toolbar.context, AttrRes.toolbar_overflow_icon_color), PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.setOnMenuItemClickListener(::onMenuItemClick)
            // Missing string arguments become empty strings and a missing time becomes 0.
            arguments?.let { bundle ->
                chatId = bundle.getString("chat_id") ?: ""
                messageId = bundle.getString("message_id") ?: ""
                displayName = TextFormatter.getInstance().format(bundle.getString("display_name"))
                fileName = bundle.getString("file_name") ?: ""
                timestamp = bundle.getLong("time")
                val mime = MimeTypeMap.getSingleton()
                // The lookup uses everything after the first dot, so "a.b.jpg" looks up "b.jpg"
                // and a name with no dot looks up the whole name; an unknown type leaves an empty
                // string.
                mimeType = mime.getMimeTypeFromExtension(fileName.substring(fileName.indexOf(".")+1)) ?: ""
            }

        viewModel.loadImages(chatId)
        // The adapter starts empty and is filled by the collector below.
        adapter = ImagePagerAdapter(requireActivity(), emptyList())
        imagePager.setAdapter(adapter)

        // Tied to the fragment's lifecycle, not the view's, so the collection lasts until the
        // fragment is destroyed.
        lifecycleScope.launch {
            viewModel.images.collectLatest { messages ->
                adapter.setImages(messages)
                adapter.notifyDataSetChanged()

                // Each emission reselects the page whose imageid equals the current messageId and
                // caches its file for onPermissionResult; with no match the pager stays where it
                // is.
                for (i in messages.indices) {
                    if (messages[i].imageid == messageId) {
                        file = messages[i].file
                        imagePager.setCurrentItem(i, false)
                        break
                    }
                }
            }
        }
        toolbar.title = displayName
        // The subtitle joins the relative day label and the clock time with a comma.
        ToolbarUtil.setSubtitle(
            toolbar,
            getRelativeDateLabel(timestamp) + ", "
                + TimeFormatter.formatTime(timestamp)
        )
        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no-op
            }

            override fun onPageScrollStateChanged(state: Int) {
                // no-op
            }

            // Refreshes the shared fields and toolbar text for the swiped-to image so the menu
            // actions and permission result act on it; a null entry is skipped.
            override fun onPageSelected(position: Int) {
                val messages = viewModel.images.value

                if (position <= messages.size) {
                    val message = viewModel.images.value[position]

                    if (message != null) {
                        messageId = message.imageid
                        fileName = message.fileName ?: ""
                        timestamp = message.time
                        mimeType = MimeTypeMap.getFileExtensionFromUrl(fileName)
                        file = message.file

                        toolbar.title = message.displayName

                        ToolbarUtil.setSubtitle(
                            toolbar,
                            getRelativeDateLabel(timestamp) + ", "
                                + TimeFormatter.formatTime(timestamp)
                        )
                    }
                }
            }
        })


    }


    override fun onBackPressed(): Boolean {
       // Pops the back stack at once; returns false when there is no activity or nothing to pop.
       return activity?.supportFragmentManager?.popBackStackImmediate() ?: false
    }
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        val data = viewModel.images.value
        // The file comes from the page shown now, while extn and fileName come from the fields
        // last set by the arguments or onPageSelected.
        val savedFile = data[imagePager.currentItem].file
        
        // extn keeps the first dot and everything after it, so "photo.jpg" gives ".jpg"; a name
        // without a dot is passed whole.
        val extn = if (fileName.contains(".")) {
            fileName.substring(fileName.indexOf("."))
        } else {
            fileName
        }

        when (item.itemId) {
            IdRes.action_share -> {
                FileUtil.shareFile(requireContext(), extn, null, savedFile)
                // Set after starting the share so the pause it causes doesn't bring back the host
                // toolbar.
                suppressReceiver = true
            }

            IdRes.action_save -> {
                // From API 29 the save runs directly; below it WRITE_EXTERNAL_STORAGE is checked,
                // and if missing the save waits for onPermissionResult.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtil.saveFile(requireContext(), null, fileName, savedFile)
                }
                else{
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        suppressReceiver = true
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    } else {
                        FileUtil.saveFile(requireContext(), null, fileName, savedFile)
                    }

                }
            }
        }
        // Returning false reports the click as not consumed.
        return false
    }
    private fun onPermissionResult(isGranted: Boolean) {
        if(isGranted) {
            // Saves the file cached in the file field by the collector or onPageSelected.
            FileUtil.saveFile(requireContext(), null, fileName, file)
        } else{
            MobilistenUtil.showToast(StringRes.storage_permission_denied)
        }
    }
    /**
     * Compares against midnight today and midnight yesterday in the default time zone: later than
     * today's midnight gives the today string, later than yesterday's the yesterday string, else
     * formatDate. A time exactly at today's midnight gets the yesterday label.
     */
    fun getRelativeDateLabel(timestamp: Long): String {
        val today = Calendar.getInstance().startOfDay()
        val yesterday = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1)
        }.startOfDay()

        return when {
            timestamp > today.timeInMillis ->
                resources.getString(StringRes.today)

            timestamp > yesterday.timeInMillis ->
                resources.getString(StringRes.yesterday)

            else ->
                formatDate(timestamp)
        }
    }

    /**
     * Mutates and returns the same Calendar, truncated to 00:00:00.000 of its day.
     */
    private fun Calendar.startOfDay(): Calendar {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        return this
    }

    private fun formatDate(timestamp: Long): String {
        // format sets the formatter's internal calendar to the formatted time, so reading calendar
        // after each call yields the year of now, then of the message.
        val sdfYearCheck = SimpleDateFormat("yyyy", Locale.getDefault())
        sdfYearCheck.format(System.currentTimeMillis())
        val currentYear = sdfYearCheck.calendar.get(Calendar.YEAR)
        sdfYearCheck.format(timestamp)
        val messageYear = sdfYearCheck.calendar.get(Calendar.YEAR)
        // Same year gives month and day only; another year adds a two-digit year after a comma.
        val dateFormat = if (currentYear == messageYear) {
            SimpleDateFormat("MMM dd", Locale.getDefault())
        } else {
            SimpleDateFormat("MMM dd, yy", Locale.getDefault())
        }

        return dateFormat.format(timestamp)
    }

    /**
     * Called on entering full-screen and when the receiver shows the bars again; the transparent
     * navigation bar lets the image show beneath it.
     */
    private fun updateSystemBarColors() {
        activity?.window?.statusBarColor =
            ResourcesCompat.getColor(
                resources,
                ColorRes.image_viewer_status_bar,
                context?.theme
            )
        activity?.window?.navigationBarColor = Color.TRANSPARENT
    }


    /**
     * Returns the cutout mode to default, undoing the short-edges mode set in onViewCreated and
     * setupToolbar.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.run {
                val params = activity?.window?.attributes
                if (params != null) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
                attributes = params
            }
        }
    }


}
