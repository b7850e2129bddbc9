/*
 * Shows a list of Music items as rows with song name, singer and cover, and reports taps through
 * two listeners. A tap on the whole row reaches OnItemClickListener with the Music stored in the
 * row's tag. The play and download icons report through G_OnMusicListItemSubItemClickListener with
 * the row position. The backing list is the one given to the constructor; addAll and addPage
 * change it in place and leave refreshing the view to the caller.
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
import com.calnotra.bnewmusicplayer.model.Music

class G_MyMusicRecyclerViewAdapter(
    private var mValues: ArrayList<Music>) : RecyclerView.Adapter<G_MyMusicRecyclerViewAdapter.ViewHolder>() {
    private var mListener: OnItemClickListener? = null
    private var musicListItemSubItemClickListener: G_OnMusicListItemSubItemClickListener? = null
    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder dereferences it with !!,
     * relying on RecyclerView creating a holder before binding any.
     */
    private var mContext: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.g_adapter_search_qq_list, parent, false)
        mContext = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val musicItem = mValues[position]
        val url = musicItem.imageUrl

        holder.run {
            mSongNameView.setText(musicItem.songName)
            mSingerNameView.setText(musicItem.singerName)
            // Only YT items get a cover load; any other row is reset to the album icon, so a
            // recycled view does not keep the cover it last showed.
            GlideApp.with(mContext!!).clear(mCoverView)
            mCoverView.setImageResource(R.drawable.g_ic_album_icon)
            // A null platform skips the when entirely, so the row keeps the album icon set just
            // above.
            musicItem.platform?.let {
                when (it) {
                    Music.Platform.YT -> {
                        GlideApp.with(mContext!!)
                            .load(url)
                            .placeholder(R.drawable.g_ic_album_icon)
                            .error(R.drawable.g_ic_album_icon)
                            .circleCrop()
                            .into(mCoverView)
                    }

                    else -> {

                    }
                }
            }



            mView.run {
                // The row stores its Music as the tag so the shared mOnClickListener can read it
                // back without knowing the position.
                tag = musicItem
                setOnClickListener(mOnClickListener)
            }
            // The listener captures position as it was at bind time; if the list shifts without a
            // rebind, the reported index no longer matches the row.
            mAuditionView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (musicListItemSubItemClickListener != null) {
                        musicListItemSubItemClickListener!!.onPlayIconClick(v, position)
                    }
                }
            })
            mDownloadView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (musicListItemSubItemClickListener != null) {
                        musicListItemSubItemClickListener!!.onDownIconClick(v, position)
                    }
                }
            })
            mAuditionView.tag = mAuditionView
        }

    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * One listener instance serves every row; it casts the clicked view's tag back to Music, which
     * only holds because onBindViewHolder sets that tag.
     */
    private val mOnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val item = v?.tag as Music
            mListener?.onItemClick(item)
        }


    }

    /**
     * Replaces the contents rather than the reference, so the list passed to the constructor is
     * emptied and refilled too; no notify call is made here.
     */
    fun addAll(list: List<Music>) {
        mValues.clear()
        mValues.addAll(list)
    }

    /**
     * Appends after the existing items for paging; a caller must notify the adapter of the
     * inserted range itself.
     */
    fun addPage(list: List<Music>) {
        mValues.addAll(list)
    }

    fun getDataList(): ArrayList<Music> {
        return mValues
    }

    val dataList: ArrayList<Music>
        @JvmName("dataList") get() = mValues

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

    interface OnItemClickListener {
        fun onItemClick(music: Music?)
    }
}
