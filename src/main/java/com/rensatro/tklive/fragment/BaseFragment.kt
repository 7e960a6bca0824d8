package com.rensatro.tklive.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle3.LifecycleProvider

/** Rx streams composed with the provider's bindToLifecycle end with this fragment. */
abstract class BaseFragment : Fragment() {

    private val provider by lazy { AndroidLifecycle.createLifecycleProvider(this) }

    fun getLifecycleProvider(): LifecycleProvider<Lifecycle.Event> = provider

    fun lifecycleProvider(): LifecycleProvider<Lifecycle.Event> = provider
}
