/*
 * Counts rapid presses reported to this broadcast receiver and turns a burst of them into a panic
 * alarm. The press count and the time the burst began are kept in the "POWER_BUTTON" shared
 * preferences, so they persist between broadcasts. onReceive reads both, then either starts a new
 * burst, adds a press, or on the fourth press within five seconds resets the state, logs the
 * event, vibrates and starts the alarm service.
 */
package app.powerbutton

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.util.Log
import com.renvatro.android.smartpanicsNG.application.AppConfig
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService
import logging.DebugLogger
import requests.ServiceClient
import requests.ServiceRequest
import java.util.Date
import common.AlarmType
import utils.ImeiUtils
import common.QueryBuilder

class PowerButtonReceiver : BroadcastReceiver() {
    private val tag = "PowerButtonReceiver"
    /**
     * Read on every access rather than cached, so each broadcast sees the value the previous one
     * committed; defaults to 0 when nothing is stored.
     */
    private val COUNT: Int
        get() = RenvaTroApplication.getInstance().getSharedPreferences("POWER_BUTTON", Context.MODE_PRIVATE).getInt("count", 0)
    /**
     * Defaults to epoch 0 when unset, which makes the first press fall outside the five-second
     * window.
     */
    private val LAST_EVENT: Date
        get() { val prefs: SharedPreferences = RenvaTroApplication.getInstance().getSharedPreferences("POWER_BUTTON", Context.MODE_PRIVATE)
        return Date(prefs.getLong("lastEvent", 0))}

    private fun setCount(count: Int) {
        val edit: SharedPreferences.Editor = RenvaTroApplication.getInstance().getSharedPreferences("POWER_BUTTON", Context.MODE_PRIVATE).edit()
        edit.putInt("count", count)
        // commit() writes synchronously before onReceive continues; its boolean result is ignored.
        edit.commit()
    }

    private fun setLastEvent(date: Date) {
        val edit: SharedPreferences.Editor = RenvaTroApplication.getInstance().getSharedPreferences("POWER_BUTTON", Context.MODE_PRIVATE).edit()
        edit.putLong("lastEvent", date.getTime())
        edit.commit()
    }

    private fun startAlarmService(){
        Log.i("YOLOLog", "ACA " + !RenvaTroApplication.getInstance().isServiceRunning(AlarmBackgroundService::class.java))
        // Skips the start when the service is already running, so extra bursts do not start a
        // second alarm.
        if(!RenvaTroApplication.getInstance().isServiceRunning(AlarmBackgroundService::class.java)) {
            RenvaTroApplication.getInstance().startAlarmService(
                AlarmType.PANIC,
                RenvaTroApplication.getReaderConfig().getSosAlarmCode(),
                RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode(),
                ServiceClient.getInstance().register(ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))),
                RenvaTroApplication.getInstance().savePacketId()
            )
        }
    }

    private fun vibrateDevice(context: Context){
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val delay: Long = 0
        val startDuration: Long = 300
        val endDuration: Long = 500
        val startGap: Long = 100
        val endGap: Long = 100
        val durations = LongArray(5)
        durations[0] = delay
        durations[1] = startDuration
        durations[2] = startGap
        durations[3] = endDuration
        durations[4] = endGap
        // Android patterns alternate off and on starting with off, so this plays 0 ms wait, 300 ms
        // buzz, 100 ms pause, 500 ms buzz, 100 ms pause; -1 plays it once without repeating.
        vibrator.vibrate(durations, -1)
    }

    private fun logSosEvent(){
        val currentTime: String = ImeiUtils.getTimestamp()
        val logger = DebugLogger()
        // Splits the timestamp into its first 8 and next 6 characters; a string shorter than 14
        // characters throws here.
        val date: String = currentTime.substring(0, 8)
        val time: String = currentTime.substring(8, 14)
        logger.logEvent("User started SOS with Power button", date, time, "", "", "")
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("YOLOLog", "PowerButtonReceiver - fun onReceive - ACTION -> " + intent.action)
        Log.d(tag, "Received ")
        // Does nothing unless activation status is non-zero and the power-button SOS setting is
        // exactly 1.
        if(RenvaTroApplication.getConfigStore().getActivationStatus() != 0
            && RenvaTroApplication.getConfigStore().getSosOnPowerButton() == 1){
            //If there is an call, don't activate the panic button
            val mgr =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Ringing or off-hook returns early without touching the stored count or time.
            if (mgr.callState != TelephonyManager.CALL_STATE_IDLE) {
                return
            }
            val currentDate = Date()
            //5 Sec constant

            if (currentDate.getTime() - LAST_EVENT.getTime() < 5000) {
                val storedCount: Int = COUNT
                val count: Int = storedCount + 1
                Log.d(tag, "Count: $count")
                Log.d(tag, "Diff date: " + (currentDate.getTime() - LAST_EVENT.getTime()))
                // A zero count inside the window starts the burst from now and then stores count 1
                // below.
                if (storedCount == 0) {
                    setLastEvent(currentDate)
                } else if (storedCount >= 3) {
                    Log.i("YOLOLog", "PowerButtonReceiver - count btn power -> $storedCount")
                    setCount(0)
                    // Epoch 0 forces the next press into the else branch, starting a fresh burst.
                    setLastEvent(Date(0))
                    logSosEvent()
                    vibrateDevice(context)

                    Log.i("YOLOLog", "PowerButtonReceiver - validacion -> " + AppConfig.allowBackgroundStart)
                    val isNewVersion = Build.VERSION.SDK_INT >= 28
                    Log.i("YOLOLog", "PowerButtonReceiver - validacion -> " + !isNewVersion)
                    Log.i("YOLOLog", "PowerButtonReceiver - validacion -> " + (AppConfig.allowBackgroundStart || !isNewVersion))
                    Log.i("YOLOLog", "PowerButtonReceiver - el servicio AlarmBackgroundService no se inicio? " + !RenvaTroApplication.getInstance().isServiceRunning(AlarmBackgroundService::class.java))

                    startAlarmService()
                    // Returns so the setCount(count) below cannot overwrite the reset to 0.
                    return
                }
                setCount(count)
            } else {
                Log.d(tag, "Count: 1")
                setCount(1)
                setLastEvent(currentDate)
            }
        }

    }
}
