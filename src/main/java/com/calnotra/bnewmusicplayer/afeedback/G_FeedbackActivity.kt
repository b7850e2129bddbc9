/*
 * Shows a feedback form whose submit button rejects empty text, otherwise sends the text with
 * device details to Bmob and closes the screen. The submit click calls postFeedbackToBmob, which
 * fills a FeedbackInfo and starts an asynchronous save. The toast and onBackPressed run right
 * after the save starts, so the save's outcome is only written to the log.
 */
package com.calnotra.bnewmusicplayer.afeedback

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener

import com.calnotra.bnewmusicplayer.R
import com.calnotra.bnewmusicplayer.autil.BarUtils
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.FeedbackInfo

/**
 * @desc 用户反馈
 */

class G_FeedbackActivity : AppCompatActivity() {
    private lateinit var ivBack: ImageView
    private lateinit var etFeedbackText: EditText
    private lateinit var textView: TextView
    private val TAG = G_LogHelper.makeLogTag(G_FeedbackActivity::class.java)
    private var btnSubmit: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.g_activity_feeback)
        //设置状态栏模式
        BarUtils.setStatusBarLightMode(this, Constants.isLightMode)
        etFeedbackText = findViewById(R.id.et_feedback)
        //返回
        ivBack = findViewById(com.nisutaa.freemusicplayer.R.id.iv_lf_icon)
        ivBack.setOnClickListener {
            onBackPressed()
        }

        btnSubmit = findViewById(R.id.btn_submit)
        btnSubmit?.setOnClickListener(View.OnClickListener {
            //提交信息
            //获取输入信息
            val feedbackText = etFeedbackText.text.toString()
            // Only the empty string is rejected; text made only of spaces passes and is sent as
            // is.
            if (feedbackText == "" || feedbackText ==null){
                G_ToastUtils.commonToast(
                        this,
                        "Please fill in your specific feedback and we will process it as soon" +
                                " as possible."
                )
                return@OnClickListener
            }else{
                //提交信息到云端
                postFeedbackToBmob(feedbackText)
                // This toast shows as soon as the save is started, before the Bmob callback
                // reports success or failure.
                G_ToastUtils.commonToast(this, "Feedback sent successfully")
                //销毁当前页面
                onBackPressed()
            }
        })
        initGoneView()
    }

    /**
     * Builds the record from the package name, Build.PRODUCT and the Android release, plus the
     * given text.
     */
    private fun postFeedbackToBmob(feedbackText: String) {
        val feedbackInfo = FeedbackInfo()
        feedbackInfo.applicationId = applicationContext.packageName    //设置application id
        feedbackInfo.deviceType = Build.PRODUCT             //设置设备的类型

        feedbackInfo.feedbackText = feedbackText//设置反馈内容
        feedbackInfo.systemVersion = Build.VERSION.RELEASE     //设置安卓版本
        // The version name is a fixed string, not read from the installed package.
        feedbackInfo.versionNme = "2.0.1"          //设置版本名

        // The save runs in the background and calls done later; e is null on success, otherwise
        // its message and error code are logged.
        feedbackInfo.save(object : SaveListener<String>() {
            override fun done(s: String?, e: BmobException?) {
                if (e == null) {
                    G_LogHelper.e("bmob", "发送反馈数据成功")
                } else {
                    G_LogHelper.e("bmob", "失败：" + e.message + "," + e.errorCode)
                }
            }
        })
    }

    /**
     * Called at the end of onCreate, after setContentView, because findViewById needs the layout;
     * it hides this view each time the screen is created.
     */
    private fun initGoneView() {
        textView = findViewById(R.id.g_tv_vip_kg_majia_gone)
        textView.visibility = View.GONE

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


}
