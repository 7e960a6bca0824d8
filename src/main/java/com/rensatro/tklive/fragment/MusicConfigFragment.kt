/*
 * Lets the user set microphone and background music volume with two sliders, and toggle ear
 * monitoring with a switch. Each slider shows its stored 0 to 1 fraction times 100. A slider move
 * reaches the audio effect manager at once. The preference is written only after two seconds
 * without further change, through delayed handler messages, and onDestroyView flushes any write
 * still pending.
 */
package com.rensatro.tklive.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.databinding.FragmentMusicConfigBinding
import com.rensatro.tklive.util.PrefStore
import com.google.android.material.slider.Slider
import com.landalin.xlib.eventbus.EventBus
import com.tencent.liteav.audio.TXAudioEffectManagerImpl

class MusicConfigFragment : BaseFragment() {
    private lateinit var mBinding: FragmentMusicConfigBinding

    /**
     * Falls back to 0.5 when nothing has been stored, so the slider opens at 50.
     */
    private fun getMicVolume(): Float {
        return PrefStore.getPref("live_mic_volume", 0.5f)
    }

    private fun saveMicVolume(value: Float) {
        PrefStore.putPref("live_mic_volume", value)
    }

    private fun getBgmVolume(): Float {
        return PrefStore.getPref("live_bgm_volume", 0.5f)
    }

    private fun saveBgmVolume(value: Float) {
        PrefStore.putPref("live_bgm_volume", value)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mBinding = FragmentMusicConfigBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    /**
     * A pending message means the last slider change is not stored yet. Removing the message and
     * saving the slider's current value here writes that change now, instead of leaving the
     * handler to fire after the view is gone.
     */
    override fun onDestroyView() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0)
            saveMicVolume(mBinding.sliderMicVolume.value / 100)
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1)
            saveBgmVolume(mBinding.sliderMusicVolume.value / 100)
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Values are set before the listener is attached, so loading saved values neither
        // reapplies them to the audio manager nor schedules a save.
        mBinding.sliderMusicVolume.apply {
            value = getBgmVolume() * 100
            addOnChangeListener(volumeListener)
        }
        mBinding.sliderMicVolume.apply {
            value = getMicVolume() * 100
            addOnChangeListener(volumeListener)
        }
        mBinding.switchEarMonitoring.apply {
            isChecked = PrefStore.getPref("live_ear_monitoring", false)
        }
        mBinding.switchEarMonitoring.setOnCheckedChangeListener(checkedListener)
    }

    /**
     * Both sliders share this listener and are told apart by identity, with message what 0 for mic
     * and 1 for music. A drag ending at 73 applies 73 at once, and 0.73 is stored once the slider
     * has rested for two seconds, since each move replaces the queued save.
     */
    private val volumeListener: Slider.OnChangeListener =
        Slider.OnChangeListener { slider, value, fromUser ->
            if (slider == mBinding.sliderMicVolume) {
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0)
                }
                handler.sendMessageDelayed(handler.obtainMessage(0).also {
                    it.obj = value / 100
                }, 2000)
                TXAudioEffectManagerImpl.getAutoCacheHolder().setVoiceCaptureVolume(value.toInt())
            } else if (slider == mBinding.sliderMusicVolume) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1)
                }
                handler.sendMessageDelayed(handler.obtainMessage(1).also {
                    it.obj = value / 100
                }, 2000)
                TXAudioEffectManagerImpl.getAutoCacheHolder().setAllMusicVolume(value.toInt())
            }
        }

    private val checkedListener: CompoundButton.OnCheckedChangeListener = EarMonitorListener

    /**
     * Messages carry the volume fraction in obj, and returning true marks each one as handled
     * here.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                0 -> {
                    saveMicVolume(msg.obj as Float)
                }
                1 -> {
                    saveBgmVolume(msg.obj as Float)
                }
            }
            return true
        }
    })

    /**
     * Holds no fragment reference. Each toggle first broadcasts the new state as an ear monitor
     * event, then stores it so onViewCreated restores the switch next time.
     */
    private object EarMonitorListener: CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            val event = EventBus.obtain(AppConstants.EVENT_EAR_MONITOR)
            event.setValue(isChecked)
            event.post()
            PrefStore.putPref("live_ear_monitoring", isChecked)
        }
    }
}
