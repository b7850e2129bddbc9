/*
 * Shows Qq entries in the search row layout, with song name, first singer name and a
 * circle-cropped cover fetched by Glide. Each row stores its entry as the tag. Play and download
 * icon taps are reported, with the bind-time position, through
 * G_OnMusicListItemSubItemClickListener.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.calnotra.bnewmusicplayer.GlideApp
import com.calnotra.bnewmusicplayer.R

class G_MyQqRecyclerViewAdapter : RecyclerView.Adapter<G_MyQqRecyclerViewAdapter.ViewHolder>() {
    private var mValues: ArrayList<Qq> = ArrayList()
    private var mListener: OnItemClickListener? = null
    private var musicListItemSubItemClickListener: G_OnMusicListItemSubItemClickListener? = null
    /**
     * Set in onCreateViewHolder and dereferenced with !! in onBindViewHolder, which RecyclerView
     * calls only after a holder exists.
     */
    private var mContext: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.g_adapter_search_qq_list, parent, false)
        mContext = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val qqMusicItem = mValues[position]
        // The cover address is a fixed prefix with the entry's albummid appended and .jpg added; a
        // null albummid is concatenated as the text null.
        val url = "http://y.gtimg.cn/music/photo_new/T002R300x300M000" + qqMusicItem.albummid + ".jpg"
        holder.mSongNameView.setText(qqMusicItem.songname)

        // Only the first singer is shown; if singer or that singer's name is null, the safe calls
        // pass null to setText.
        holder.mSingerNameView.setText(qqMusicItem.singer?.get(0)?.name)
        // No clear call comes before the load; Glide's into replaces any earlier request on the
        // same view, and the placeholder shows until this cover arrives.
        GlideApp.with(mContext!!)
                .load(url)
                .placeholder(R.drawable.g_ic_music_default_cover)
                .circleCrop()
                .into(holder.mCoverView)

        // Storing the entry in the tag lets a row-level click listener find its item without the
        // position.
        holder.mView.tag = qqMusicItem
        holder.mView.setOnClickListener(mOnClickListener)
        // position is captured at bind time, so the callback reports the index the row had when it
        // was last bound.
        holder.mAuditionView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (musicListItemSubItemClickListener != null) {
                    musicListItemSubItemClickListener!!.onPlayIconClick(v, position)
                }
            }
        })
        holder.mDownloadView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (musicListItemSubItemClickListener != null) {
                    musicListItemSubItemClickListener!!.onDownIconClick(v, position)
                }
            }
        })
        holder.mAuditionView.tag = holder.mAuditionView
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    private var mOnClickListener: View.OnClickListener? = null

    /**
     * 音乐列表项点击播放回调
     * @param listener
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    /**
     * 音乐列表项子项点击回调
     * @param listener
     */
    fun setOnSubIconClickListener(listener: G_OnMusicListItemSubItemClickListener) {
        musicListItemSubItemClickListener = listener
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mSongNameView: TextView = mView.findViewById<TextView>(R.id.tv_song_name)
        val mSingerNameView: TextView = mView.findViewById<TextView>(R.id.tv_singer_name)
        val mCoverView: ImageView = mView.findViewById<ImageView>(R.id.iv_album)
        val mAuditionView: ImageView = mView.findViewById<ImageView>(R.id.iv_music_list_audition)
        val mDownloadView: ImageView = mView.findViewById<ImageView>(R.id.iv_music_list_download)

        override fun toString(): String {
            return super.toString() + " '" + mSingerNameView.text + "'"
        }
    }

    interface OnItemClickListener
}
