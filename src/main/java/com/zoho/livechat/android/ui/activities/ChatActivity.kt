/*
 * Adds ChatFragment only on first creation. After a recreation the fragment manager restores the
 * fragment, so it is not added twice. commitNow attaches the fragment before onCreate returns.
 * setToolbarVisibility takes View.VISIBLE, INVISIBLE or GONE and does nothing when there is no
 * toolbar.
 */
package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.chat.fragment.ChatFragment
import com.zoho.livechat.android.R

/** Start activity: a toolbar and a container holding [ChatFragment], which gets the intent's extras. */
class ChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, ChatFragment().apply { arguments = intent.extras })
                .commitNow()
        }
    }

    fun setToolbarVisibility(visibility: Int) {
        findViewById<View>(R.id.chat_toolbar)?.visibility = visibility
    }
}
