/*
 * Shows the About screen by reading the stored user ID and access token and asking
 * RemoteDataSource.getCompanyInfo for the company record. A progress loader covers the request,
 * and either callback dismisses it. A SUCCESS reply reveals the card, fills it, and loads its
 * images through Picasso. The website, phone and email buttons then build browser, dialer and send
 * intents from the text they display.
 */
package com.zaltano.hellosmart.ui.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zaltano.hellosmart.R
import com.zaltano.hellosmart.data.model.AboutResponse
import com.zaltano.hellosmart.data.model.BaseParam
import com.zaltano.hellosmart.data.remote.Callbacks
import com.zaltano.hellosmart.data.remote.RemoteDataSource
import com.zaltano.hellosmart.utils.Key
import com.zaltano.hellosmart.utils.PreferenceHelper
import com.zaltano.hellosmart.utils.Utils
import com.zaltano.hellosmart.utils.getProgessLoader
import com.zaltano.hellosmart.utils.toast
import com.zaltano.hellosmart.utils.visible
import com.squareup.moshi.Moshi
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_about.*

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(AboutResponse::class.java)
        val aboutResponse = adapter.fromJson(Utils.getAboutUsResponse())
        val loader = activity?.getProgessLoader("Please Wait...")
        loader?.show()
        val sharedPref = PreferenceHelper.customPrefs(view.context)
        // With no stored ID, the default is "" + null, which is the four-character string "null",
        // not an empty string.
        val userID = sharedPref.getString(Key.USERID, "" + null) as String
        val accessToken = sharedPref.getString(Key.USER_ACCESS_TOKEN, Key.DEFAULT_ACCESS_TOKEN) as String

        val baseParam = BaseParam(userID, accessToken)

        RemoteDataSource.getCompanyInfo(baseParam, object :
                Callbacks.CompanyInfoCallback {
            override fun onSuccess(aboutResponse: AboutResponse?) {
                loader?.dismiss()
                // A reply that comes after the view is gone has nothing left to fill.
                if (this@AboutFragment.view == null) return
                // The call is Kotlin's nullable equals, so a null reply or a null responseClass
                // gives false, and the card stays as it was.
                if (aboutResponse?.responseClass.equals("SUCCESS")) {
                    cardParentLayout.visible()
                    val companyInfo = aboutResponse?.companyInfo
                    // Each image shows ic_placeholder until Picasso finishes loading it.
                    Picasso.get().load(companyInfo?.logoImagePath).placeholder(R.drawable.ic_placeholder).into(ivCompanyMap)
                    Picasso.get().load(companyInfo?.logoIconImagePath).placeholder(R.drawable.ic_placeholder).into(ivCompanyLogo)
                    txtCompanyName.text = companyInfo?.companyName
                    txtISOInformation.text = companyInfo?.isoInformation
                    txtCompanyPunchline.text = companyInfo?.punchline
                    // The click listeners below read these button texts, so a click before a
                    // successful reply uses whatever text the layout already holds.
                    btnCompanyNumber.text = companyInfo?.serviceproviders_contactNumber
                    btnCompanyEmail.text = companyInfo?.serviceproviders_email
                    btnCompanyWeb.text = companyInfo?.website
                    txtCompanyAddress.text = companyInfo?.address
                }
            }

            override fun onFailure(throwable: Throwable?) {
                loader?.dismiss()
                // Once the fragment is detached, activity is null and no toast is shown; a null
                // throwable is shown as the text "null".
                activity?.let {
                    it.toast(throwable?.localizedMessage.toString())
                }
            }
        })

        btnCompanyWeb.setOnClickListener(View.OnClickListener() {
            val intent = Intent(Intent.ACTION_VIEW,Uri.parse("http://"+btnCompanyWeb.text))
            startActivity(intent)
        })

        btnCompanyNumber.setOnClickListener(View.OnClickListener() {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel://" + btnCompanyNumber.text.toString() )
            startActivity(intent)
        })

        btnCompanyEmail.setOnClickListener(View.OnClickListener() {
            // ACTION_SEND with a mailto URI passes the shown address as the intent data.
            val intent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:"+btnCompanyEmail.text))
            // setType alone would clear the mailto address.
            intent.setDataAndType(intent.data, "text/plain")
            startActivity(intent)
        })

    }

}
