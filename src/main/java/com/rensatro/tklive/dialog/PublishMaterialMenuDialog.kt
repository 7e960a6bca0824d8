/*
 * Shows a full-width bottom menu with two material upload choices whose texts and tags come from
 * the "types" labels passed to newInstance. onViewCreated matches each label by value to one
 * button. The shared click listener then starts the matching activity with the dialog's own
 * arguments plus the chosen label under "selType". Every click, close included, ends by dismissing
 * the menu.
 */
package com.rensatro.tklive.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.rensatro.tklive.activity.CommodityMaterialPublishActivity
import com.rensatro.tklive.activity.MaterialCommodityListActivity
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.model.UserMaterial
import com.blankj.utilcode.util.ActivityUtils
import com.wxbocai.live.R

/**
 * 选择素材上传类型菜单
 */
class PublishMaterialMenuDialog : DialogFragment() {

    /**
     * One listener serves close and both choice buttons; an id not named in the when, such as
     * btnClose, only reaches the final dismiss.
     */
    private val clickListener: SafeClickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            when (v.id) {
                R.id.btnBK -> {
                    // This is the dialog's own arguments Bundle, so wid, unid and types are passed
                    // on to the started activity together with selType.
                    val args = requireArguments()
                    // The tag is set only when types holds a label with value 1. Otherwise it is
                    // null here, and nothing is opened.
                    (v.tag as UserMaterial.Label?)?.let {
                        args.putParcelable("selType", it)
                        ActivityUtils.startActivity(args, requireActivity(), MaterialCommodityListActivity::class.java)
                    }
                }
                R.id.btnXC -> {
                    // 上传素材
                    val args = requireArguments()
                    // The tag is set only when types holds a label with value 2; without it nothing
                    // is opened.
                    (v.tag as UserMaterial.Label?)?.let {
                        args.putParcelable("selType", it)
                        ActivityUtils.startActivity(args, requireActivity(), CommodityMaterialPublishActivity::class.java)
                    }
                }
            }
            // Runs after any branch, so the menu closes even when no activity was started.
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val params = window.attributes
                // Full width, anchored to the bottom edge.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.gravity = Gravity.BOTTOM
                window.attributes = params
            }
        }

        this.dialog?.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface) {
                // If the fragment has no view at this point, nothing is clicked.
                view?.performClick()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so it is in place before the dialog itself is created.
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_publish_material_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnClose).setOnClickListener(clickListener)
        val btnBK = view.findViewById<TextView>(R.id.btnBK)
        btnBK.setOnClickListener(clickListener)
        val btnXC = view.findViewById<TextView>(R.id.btnXC)
        btnXC.setOnClickListener(clickListener)


        // Null when newInstance got no labels; both buttons then keep their layout text and get no
        // tag, so neither opens anything.
        val types = arguments?.getParcelableArray("types")
        types?.let {
            for (t in it) {
                // Each element is cast to Label; values other than 1 and 2 are ignored, and if two
                // labels share a value the later one wins.
                t as UserMaterial.Label
                if (t.value == 1) {
                    btnBK.text = t.label
                    btnBK.tag = t
                }
                if (t.value == 2) {
                    btnXC.text = t.label
                    btnXC.tag = t
                }
            }
        }
    }

    companion object {
        fun newInstance(wid: String, unid: String, labels: List<UserMaterial.Label>?): PublishMaterialMenuDialog {
            val dialog = PublishMaterialMenuDialog()
            val args = Bundle()
            args.putString("wid", wid)
            args.putString("unid", unid)
            // A null list stores a null array, which onViewCreated reads back as no types.
            args.putParcelableArray("types", labels?.toTypedArray())
            dialog.arguments = args
            return dialog
        }
    }
}
