/*
 * Bmob record carrying remotely stored switches and values: update prompts, ad display and ad
 * choice, web tab, online play and download, popup and feedback rates, share id, data source and
 * play quality. Each field starts from the default set here.
 */
package com.calnotra.bnewmusicplayer.model

import cn.bmob.v3.BmobObject

class VideoDownload : BmobObject() {
    var vipID: String? = null

    /**
     * 是否强制更新
     */
    var forcedUpdate = false

    var showUpdate = false

    var showAD = true

    /**
     * 是否在展示页面展示上拉浏览网页
     */
    var isShowWebTab = false

    var isJMD = false

    var promotionHtml: String? = null

    var promotionID: String? = null

    /**
     * 是否在线播放
     */
    var tubePlay = false

    var tubeDownload = true

    /**
     * 弹窗概率
     */
    var popupProbability: Int = 1

    /**
     * 反馈率
     */
    var feedbackProbability: Int = 5

    /**
     * 分享ID
     */
    var shareID: String? = "com.example.freemusicplayer"

    /**
     * 源切换
     */
    var dataSource: String = "0"

    /**
     * 播放链接音质切换
     */
    var playQuality: String = "M500"
    var AdSelect: String = "1"
}
