package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.TaskInfo
import com.wxbocai.live.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** The anchor's level and stars, and the tasks of this live session with their progress. */
class TaskDialog : ToolsListDialog<TaskInfo.Task>() {

    override fun load(params: Map<String, String?>): Observable<ListModel<TaskInfo.Task>> =
        HttpManager.getInstance().create(Api::class.java).getLiveGrade(LiveDataHolder.liveId, LiveDataHolder.wid, LiveDataHolder.unid)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                binding.viewTitle.tvTitleRight.text = "Lv.${it.lev}  ${it.star}/${it.next_star}星光"
                ListModel(ArrayList(it.list ?: emptyList()), 1, it.list?.size ?: 0)
            }

    override fun bindRow(holder: BaseViewHolder, item: TaskInfo.Task) {
        holder.setGone(R.id.ivAvatar, true)
        holder.setText(R.id.tvRank, if (item.done) "✓" else "")
        holder.setText(R.id.tvName, item.title)
        holder.setText(R.id.tvValue, "${item.progress}/${item.total}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewTitle.tvDialogTitle.text = "主播任务"
        binding.viewTitle.tvTitleRight.visibility = View.VISIBLE
    }
}
