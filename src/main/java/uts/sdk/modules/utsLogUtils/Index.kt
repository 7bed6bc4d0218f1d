/*
 * Captures this app's logcat output into size-capped text files in the app's external files
 * directory and deletes old ones. startLogWork sets readeLogFlag, starts a self-rescheduling
 * 24-hour expiry check, and runs doLogWork on the "io" dispatcher. doLogWork reads `logcat -v
 * time`, keeps lines containing the process id, and appends them to files that roll over past 4
 * MB. stopLogWork clears the timer flag and pending timeout, then readeLogFlag. The ...ByJs
 * functions forward to the same operations.
 */
package uts.sdk.modules.utsLogUtils

import io.dcloud.uts.*
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader

var enableSaveLogFlag = true // 是否开启保存日志的功能
/**
 * Volatile because doLogWork reads it on the io dispatcher thread while start and stop set it from
 * the caller's thread.
 */
@Volatile var readeLogFlag = false // 循环读取日志标识位
@Volatile var timerFlag = false // 检查过期文件计时器
var timerId: Number = 0 // 待执行的检查定时器

fun log(msg:String) {
    console.log("这是uts插件:",msg)
}

/**
 * 设置是否开启保存日志功能
 *
 * @param flag 是否开启
 */
fun setEnableSaveLog(flag:Boolean) {
    enableSaveLogFlag = flag
}

/**
 * 开启保存日志功能
 */
fun startLogWork(){
    if(!enableSaveLogFlag) return
    try{
        readeLogFlag = true
        startCheckExpireFileTimer()
        UTSAndroid.getDispatcher("io").async {
            doLogWork()
        }
    }catch(e: Throwable){
        console.log(e)
    }
}

/**
 * 停止保存日志功能
 */
 fun stopLogWork(){
    // If saving was disabled after startLogWork, this returns before touching the timer or the
    // read flag.
    if(!enableSaveLogFlag) return
    try{
        stopCheckExpireFileTimer()
    }catch(e: Throwable){
        console.log(e)
    }finally{
        // In finally so the read loop is told to stop even when cancelling the timer throws.
        readeLogFlag = false
    }
}

/**
 * 具体读取日志并保存日志的操作
 */
fun doLogWork(){
    val runtime = Runtime.getRuntime()
    var logcatProcess: Process? = null
    var br: BufferedReader? = null
    try{
        logcatProcess = runtime.exec("logcat -v time ")
        br = BufferedReader(InputStreamReader(logcatProcess.getInputStream()))
        val processClass : Class<*>? = Class.forName("android.os.Process")
        val getPidMethod = processClass?.getMethod("myPid")
        // myPid is static, so it is invoked with a null receiver.
        val myPid = getPidMethod?.invoke(null)

        var i = 0
        var filename = getLogFileName(i)
        while (readeLogFlag) {
            // readLine blocks, so the flag is only rechecked after the next line arrives; a null
            // at end of stream ends the loop.
            val line = br.readLine() ?: break
            if(line.includes(myPid.toString())){

                // Checked before each write: once the current file exceeds the limit, the index
                // goes up and a fresh name is built from the current date and time, e.g. index 0
                // becomes "_1 log.txt".
                if(checkFileMaxLimit(filename)){
                    i++
                    filename = getLogFileName(i)
                }
                writeToFile(line,filename)
            }
        }

    }catch(e: Throwable){
        console.log(e)
    }finally{
        // Runs on every exit path so the logcat child process is not left running.
        logcatProcess?.destroy()
        br?.close()
    }

}

/**
 * 每24小时检查一下是否有过期文件
 */
fun startCheckExpireFileTimer(){
    timerFlag = true
    checkExpireFileTimer()
}

/**
 * 进行定时操作
 */
fun checkExpireFileTimer(){
    if(!timerFlag) return
    // The first expiry check runs immediately on start, before any 24-hour wait.
    UTSAndroid.getDispatcher("io").async {
        checkExpireFile()
    }
    // Reschedules itself every 24 hours until stopCheckExpireFileTimer clears timerFlag and the
    // pending timeout.
    timerId = setTimeout({
        checkExpireFileTimer()
    },1000*60*60*24)
}

fun stopCheckExpireFileTimer(){
    timerFlag = false
    // Clearing timerFlag also stops a callback that has already fired from rescheduling.
    clearTimeout(timerId)
}

/**
 * 判断是否有过期文件
 * 目前设定保存7天日志
 */
 fun checkExpireFile(){
    val dir = File(getLogFilePath())
    val fileArr = dir.listFiles()
    if(fileArr == null) return
    for(i in fileArr.size - 1 downTo 0){
        val file = fileArr.get(i)
        if(file != null && !file.isDirectory()){
            var filename = file.getName()

            if(filename.includes("log.txt")){
                // The first 11 characters are the "YYYY-MM-DD " prefix written by getFormatDate;
                // compareDateDifferent reads year, month and day from fixed positions inside it.
                val fromDateStr = filename.slice(0,11)
                if(compareDateDifferent(fromDateStr)){
                    // 删除文件
                    file.delete()
                }
            }
        }

    }
}

/**
 * 比较时间相差多少天
 */
fun compareDateDifferent(fromDateStr:String?):Boolean{
    if(fromDateStr == null) return false
    val year = fromDateStr.slice(0,4)
    val month = fromDateStr.slice(5,7)
    val day = fromDateStr.slice(8,10)
    val fromDate = Date(parseInt(year),parseInt(month)-1,parseInt(day))
    // fromDate is midnight of the file's date; a file dated 9 days back gives a difference above 7
    // and is deleted, one dated 3 days back is kept.
    val dateDiffer = (Date().getTime() - fromDate.getTime())/(1000*60*60*24)
    // 记录7天日志
    return dateDiffer.compareTo(7) > 0


}

/**
 * 判断文件是否超过4MB
 */
fun checkFileMaxLimit(fileName:String):Boolean{
    val file = File(getLogFilePath(),fileName)
    if(!file.exists()){
        return false
    }
    // Bytes to megabytes: a 5 MB file gives 5, which is above 4, so the caller moves to the next
    // index.
    val contentLengthToMB = ((file.length() as Number)/1024) /1024
    // 设定保存4M日志
    return contentLengthToMB.compareTo(4) > 0
}

/**
 * 每条日志加入换行
 */
fun writeToFile(line:String,fileName:String){
    val sb = line + "\r\n"
    val file = File(getLogFilePath(),fileName)

    try{
        // fileName can come from writeToFileByJs; resolving canonical paths refuses names such as
        // "../x" that land outside the log directory.
        if(!isInLogDir(file)){
            console.log("invalid log file name: " + fileName)
            return
        }
    }catch(e: Throwable){
        console.log(e)
        return
    }

    if(!file.exists()){
        try{
            file.createNewFile()
        }catch(e: Throwable){
            console.log(e)
        }

    }

    try{
         // Opened in append mode so each line is added after earlier ones.
         FileOutputStream(file,true).use { output ->
            output.write(sb.toByteArray())
            output.flush()
        }
    }catch(e: Throwable){
        console.log(e)
    }

}

private fun isInLogDir(file: File): Boolean {
    val basePath = File(getLogFilePath()).getCanonicalPath()
    val targetPath = file.getCanonicalPath()
    // The trailing separator stops a sibling directory whose name merely starts with the base path
    // from matching.
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return targetPath.startsWith(prefix)
}

/**
 *  And自定义日志存储路径，目前自定义路径预设在Android/data/<应用程序包名>/
 */
fun getLogFilePath():String {
    // Both non-null assertions throw if there is no app context or no external files directory.
    return UTSAndroid.appContext!!.getExternalFilesDir("")!!.getAbsolutePath()
}

/**
 * 文件名称由 时间 + 递增index 以及标识符 -- log.txt 组成
 */
fun getLogFileName(index:Number):String{
    return getFormatDate() + "_" + index.toString(10) + " log.txt"
}

fun getFormatDate():String{
    val date: Date = Date()
    val year:Number = date.getFullYear()
    val month:Number = date.getMonth() + 1
    val day:Number = date.getDate()
    val hours:Number = date.getHours()
    val minutes:Number = date.getMinutes()

    // Month, day, hour and minute are zero-padded to two digits, and hour and minute are joined
    // without a separator, so 9:05 gives "0905".
    return year + "-" + (if (month.compareTo(10) < 0) "0" + month.toString(10) else month) + "-" + (if (day.compareTo(10) < 0) "0" + day.toString(10) else day) + " " + (if (hours.compareTo(10) < 0) "0" + hours.toString(10) else hours) + (if (minutes.compareTo(10) < 0) "0" +  minutes.toString(10) else  minutes)
}

fun logByJs(msg:String) {
    log(msg)
}

fun setEnableSaveLogByJs(flag:Boolean){
    setEnableSaveLog(flag)
}

fun startLogWorkByJs(){
    startLogWork()
}

fun stopLogWorkByJs(){
    stopLogWork()
}

fun checkExpireFileByJs(){
    checkExpireFile()
}

fun writeToFileByJs(line:String, fileName:String){
    writeToFile(line,fileName)
}
