// Stand-in for the Bmob backend SDK (cn.bmob.v3): a failed request with its error code. See Bmob.kt.
package cn.bmob.v3.exception

class BmobException(val errorCode: Int, message: String) : Exception(message)
