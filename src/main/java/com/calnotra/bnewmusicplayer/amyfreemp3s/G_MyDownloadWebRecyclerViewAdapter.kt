package com.calnotra.bnewmusicplayer.amyfreemp3s

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.calnotra.bnewmusicplayer.R
import com.calnotra.bnewmusicplayer.adownload.G_OnMoreClickListener
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.model.Music

/**
 *
 * 下载列表的 适配器
 */
class G_MyDownloadWebRecyclerViewAdapter(private var mValues: ArrayList<Music>) : RecyclerView.Adapter<G_MyDownloadWebRecyclerViewAdapter.ViewHolder>(){

    private var mListener: OnItemClickListener? = null
    private var mContext: Context? = null
    private var mMoreClickListener: G_OnMoreClickListener? = null //更多按钮点击事件

    private var musicListItemSubItemClickListener: G_OnMusicListItemSubItemClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //1.1 填充布局
        val view = LayoutInflater.from(parent.context).inflate(R.layout.g_vip_adapter_download_qq_list,parent,false)
        //存储 上下文环境
        mContext = parent.context
        //1.2 根据自定义布局类 创建返回ViewHolder实例
        // The context is kept from the parent on each inflation, so it holds whichever context
        // last created a row.
        return ViewHolder(view)
    }

    /**
     * 刷新 列表UI
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //   1.1.1 拿到当前项的数据
        val item = mValues[position]

        //设置内容
        holder.mSongNameView.text = item.songName
        //歌手名
        holder.mSingerNameView.text = item.singerName
        // The row's Music is stored in the view tag so the single shared click listener can
        // recover which item was tapped.
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener) // 给item点击事件
        }

        holder.ibMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (null != mMoreClickListener) {
                    // The position captured here is the one at bind time; if items are inserted or
                    // removed without a rebind, the listener reports a stale index.
                    mMoreClickListener!!.onMoreClickListener(item, position)
                }

            }

        })

    }

    /**
     * List<Item>数据条数
     */
    override fun getItemCount(): Int = mValues.size

    /**
     * One listener instance serves every row; it reads the item back from the view tag set during
     * binding, so binding must set the tag before a click can arrive.
     */
    private val mOnClickListener = View.OnClickListener { v -> //获取点击所关联的数据 Music
        val music = v.tag as Music
        //回调 将例子 回调 user
        mListener?.onItemClick( music)
    }
    /**
     * 将listview换成自定义的 RecyclerView  定义的ViewHolder 类
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        //设置 ItemView的内容
        val mSongNameView: TextView = mView.findViewById(R.id.tv_song_name)
        val mSingerNameView: TextView = mView.findViewById(R.id.tv_singer_name)
        //设置歌曲的封面
        private val mCoverView: ImageView = mView.findViewById(R.id.iv_album)

        // item右边 更多 按钮
        val ibMore: ImageButton = mView.findViewById<ImageButton>(R.id.ib_more)
        //item 每行显示 item项的内容
        override fun toString(): String {
            // Includes the singer name text so log output identifies which row a holder currently
            // shows.
            return "${super.toString()} '${mSingerNameView.text}'"
        }
    }

    /**
     * 对外 使他 暴露自己的 OnItemClickListener 事件
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        // Only one listener is kept; setting another replaces the previous one, and with none set,
        // item clicks are ignored.
        mListener = listener
    }

    interface OnItemClickListener {
        /**
         * 点击 当前item事件
         * @param music 当前点击item项 关联一个例子数据
         */
        fun onItemClick(music: Music)
    }

    fun setOnMoreClickListener(listener: G_OnMoreClickListener) {
        // Replaces any earlier listener; while unset, taps on the more button do nothing.
        mMoreClickListener = listener
    }

    /**
     * 对外暴露 在item中点击 事件
     * @param listener
     */
    fun setOnSubIconClickListener(listener: G_OnMusicListItemSubItemClickListener) {
        musicListItemSubItemClickListener = listener
    }
}
