package com.rensatro.tklive.activity

import android.os.Bundle
import android.widget.TextView
import com.wxbocai.live.R

/** Shows the message of a reply the server refused (extra "message"), see ResponseCodeInterceptor. */
class RequestDataExceptionActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_request_data_exception

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tvMessage)!!.text = intent.getStringExtra("message")
    }
}
