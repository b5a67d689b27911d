// Stand-in for the Bmob backend SDK (cn.bmob.v3), whose requests need a native library and the
// maker's cloud: a data store of JSON tables in one folder on this machine. See README.md.
package cn.bmob.v3

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import cn.bmob.v3.exception.BmobException

object Bmob {
    private var context: Context? = null
    private val gson = Gson()

    fun initialize(context: Context, appId: String) {
        this.context = context.applicationContext
    }

    /** The setting beida.backend.dir names the folder; by default it is under the app's files. */
    private fun folder() = File(System.getProperty("beida.backend.dir") ?: File(context!!.filesDir, "bmob").path)
        .also { it.mkdirs() }

    private fun table(name: String) = File(folder(), "$name.json")

    @Synchronized
    internal fun rows(name: String): List<JsonObject> = table(name).takeIf { it.exists() }
        ?.let { file -> JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject } } ?: listOf()

    @Synchronized
    private fun write(name: String, rows: List<JsonObject>) {
        table(name).writeText(gson.toJson(JsonArray().apply { rows.forEach { add(it) } }))
    }

    @Synchronized
    internal fun insert(name: String, row: JsonObject): String {
        val id = UUID.randomUUID().toString().replace("-", "").take(10)
        row.addProperty("objectId", id)
        write(name, rows(name) + row)
        return id
    }

    /** Writes the fields that row sets into the row with that objectId. */
    @Synchronized
    internal fun update(name: String, objectId: String, row: JsonObject) {
        val rows = rows(name)
        val old = rows.firstOrNull { it.get("objectId")?.asString == objectId }
            ?: throw BmobException(101, "object not found for $objectId.")
        row.entrySet().filter { it.key != "objectId" }.forEach { old.add(it.key, it.value) }
        write(name, rows)
    }
}
