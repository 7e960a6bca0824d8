package com.rensatro.tklive.model

/** The anchor's level, its stars, the stars of the next level and the tasks that earn them. */
class TaskInfo(val lev: Int, val star: Int, val next_star: Int, val list: List<Task>?) : BaseResult() {
    class Task(val title: String?, val progress: Int, val total: Int, val done: Boolean)
}
