package com.rensatro.tklive.activity

import android.view.View

/** Click listener that hands the clicked view to a function. */
class FunctionClickListener3(private val block: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        block(v)
    }
}

typealias FunctionClickListener2 = FunctionClickListener3
