// Stand-in for the school's learning site, which can't be had here: a server on the loopback
// address that checks a posted number (myID) and password (myPW) against the accounts in
// stubs/data/students.json and answers with "用户名错误", "密码错误" or the account's page. The
// setting beida.learn.url points the app at it. See README.md.
package site

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StudentSite(accounts: File) {
    private class Account(
        val account: String, val password: String, val name: String, val number: String,
        val subject: String, val centre: String, val start: String, val avatar: String,
        val info: List<List<String>>
    )

    private val accounts = Gson().fromJson(accounts.readText(), Array<Account>::class.java).associateBy { it.account }
    private var server: HttpServer? = null

    /** Starts on the port (0 takes a free one) and gives the site's address. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
                .map { it.split("=", limit = 2) }
                .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            val page = page(accounts[form["myID"]], form["myPW"]).toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        this.server = server
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun page(account: Account?, password: String?): String = when {
        account == null -> "<html><body><script>alert('用户名错误');</script></body></html>"
        account.password != password -> "<html><body><script>alert('密码错误');</script></body></html>"
        else -> """<html><body>
            <table><tr><td class="font2"><table><tr>
              <td><img src="${account.avatar}"></td>
              <td><table>
                <tr><td>姓名： ${account.name}</td><td>报名号： ${account.account}</td></tr>
                <tr><td>学号： ${account.number}</td><td>专业： ${account.subject}</td></tr>
                <tr><td>所属中心： ${account.centre}</td><td>入学时间： ${account.start}</td></tr>
              </table></td>
            </tr></table></td></tr></table>
            <div class="font"><table>
              ${account.info.joinToString("") { "<tr><td>${it[0]}</td><td>${it[1]}</td></tr>" }}
              <tr><td>修改资料</td><td>退出</td></tr>
            </table></div>
            </body></html>"""
    }
}
