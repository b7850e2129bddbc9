/*
 * Bmob record for one feedback submission, holding the text plus device, system version, app
 * version and package id, stored through the BmobObject base.
 */
package com.calnotra.bnewmusicplayer.model

import cn.bmob.v3.BmobObject

class FeedbackInfo : BmobObject() {

    /**
     * 反馈内容
     */
    var feedbackText: String? = null

    /**
     * 设备类型
     */
    var deviceType: String? = null

    /**
     * 系统版本
     */
    var systemVersion: String? = null

    /**
     * 应用版本
     */
    var versionNme: String? = null

    /**
     * 包名
     */
    var applicationId: String? = null
}
