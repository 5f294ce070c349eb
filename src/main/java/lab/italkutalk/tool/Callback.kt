package lab.italkutalk.tool

/**
 * No method has a default body, so implementers must provide all five.
 */
interface Callback {
    fun onExpand() //需要展开时候的动作

    fun onCollapse() //需要隐藏的动作

    fun onExpandClick() //需要展开时候的动作

    fun onCollapseClick() //需要隐藏的动作

    fun onLoss() //失去焦点

}
