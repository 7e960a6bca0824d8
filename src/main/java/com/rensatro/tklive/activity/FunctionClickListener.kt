package com.rensatro.tklive.activity

import android.view.View

/** Click listener that hands the clicked view to a function. */
class FunctionClickListener(private val block: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        block(v)
    }
}
