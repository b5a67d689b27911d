/*
 * Reads a verification result page with Jsoup and treats exactly two matching cells as a pass. It
 * copies the name, photo, encrypted password and subject from the nested table onto the shared
 * user. It builds two HTML snippets, one of personal details and one of heading and value pairs,
 * for the view. Only when the user had no bdAccount does it save the account through Bmob's update
 * and report success or error from the callback.
 */
package me.leefeng.beida.presenter

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.UpdateListener

import org.jsoup.Jsoup
import org.jsoup.select.Elements

import me.leefeng.beida.BasePresenter
import me.leefeng.beida.token
import me.leefeng.beida.user
import me.leefeng.beida.utils.SecUtil
import me.leefeng.beida.view.BindBeidaView

class BindBeidaPresenter(view: BindBeidaView) : BasePresenter<BindBeidaView>(view) {


    fun renzheng(html: String, id: String, psd: String) {


        val document = Jsoup.parse(html)
        // Any cell count other than two ends the method with no view callback at all.
        val tds: Elements = document.select("td[class=font2] > table > tbody > tr > td") //<td></td>标签


        if (tds.size == 2) { //认证通过

            // 第一个 td 含头像图片，第二个 td 内嵌表格含姓名、学号、专业方向、所属中心、入学时间等信息，值的格式为“：xxx”

            val tds2: Elements = tds.last().select("td > table > tbody > tr > td")

            if (user != null) {
                // Each value is taken as the last space-separated token; for example "姓名： ABC"
                // gives "ABC", while text without a space keeps its label. Indices 0, 2, 3, 4 and
                // 5 hold name, student number, subject, centre and entry time.
                user?.realName = tds2[0].ownText().split(" ").last()
                user?.headPic = tds.first().select("img").attr("src")

                // The password is passed through SecUtil.AESEncrypt with SecUtil.getRawKey() before it
                // is stored on the user.
                user?.bdPassword = SecUtil.AESEncrypt(psd, SecUtil.getRawKey())

                user?.subject = tds2[3].ownText().split(" ").last()
            }

            // The registration number falls back to the entered id when bdAccount is still unset.
            val info=
                "<strong>姓名</strong>：${user?.realName}<br/>\n" +
                        "<strong>报名号</strong>：${user?.bdAccount ?: id}<br/>\n" +
                        "<strong>学号</strong>：${tds2[2].ownText().split(" ").last()}<br/>\n" +
                        "<strong>专业</strong>：${user?.subject}<br/>\n" +
                        "<strong>所属中心</strong>${tds2[4].ownText().split(" ").last()}<br/>\n" +
                        "<strong>入学时间</strong>${tds2[5].ownText().split(" ").last()}"

            // The last two cells are dropped and the rest are read as heading and value pairs; for
            // example ["A","B","C","D"] becomes
            // "<strong>A</strong><br/>B<br/><strong>C</strong><br/>D<br/>".
            val strings = document.select("div[class=font]").first().select("table > tbody > tr > td").eachText().dropLast(2)
            var address = StringBuffer()
            strings.forEachIndexed { index, s ->
                if (index %2 ==0){
                    address.append("<strong>$s</strong><br/>")
                }else{
                    address.append("$s<br/>")
                }

            }

            // The content is shown before any save, so it appears even when the later update
            // fails.
            mView?.setInfoContent(info, address.toString())

            // When bdAccount is already set, neither approveSuccess nor approveError is called.
            if (user?.bdAccount==null){
                user?.bdAccount = id
                user?.update(token,object : UpdateListener(){
                    override fun done(e: BmobException?) {
                        e?.printStackTrace()
                        println("认证成功:${user}")
                        if (e ==null) {
                            mView?.approveSuccess()

                        } else {
                            mView?.approveError(e.localizedMessage)
                        }
                    }
                })
            }



        }

    }

}
