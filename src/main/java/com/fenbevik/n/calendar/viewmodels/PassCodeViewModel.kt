/*
 * Runs a two-step passcode setup and a login check. The first setPassCode call holds the code in
 * memory, and the next call either saves it to preferences when it matches or clears it so setup
 * starts again. Each outcome is posted to mPassCode as one of the companion constants. checkLogin
 * compares its input with the stored code and posts the Boolean result.
 */
package com.fenbevik.n.calendar.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.fenbevik.n.calendar.common.PrefUtils

class PassCodeViewModel(var app: Application) : AndroidViewModel(app) {

    companion object {
        const val ENTER_PASS_CODE_FIRST_TIME = 1
        const val RE_ENTER_PASS_CODE_SUCCESS = 2
        const val RE_ENTER_PASS_CODE_FAIL = 3
    }

    /**
     * Holds the first entry between calls; empty means the next setPassCode call counts as a first
     * entry.
     */
    private var passCodeSave: String = ""

    val mPassCode = MutableLiveData<Int>()
    val passCodeLogin = MutableLiveData<Boolean>()

    fun setPassCode(passCode: String) {
        when {
            // An empty input leaves this empty, so the following call is again handled as a first
            // entry.
            passCodeSave.isEmpty() -> {
                passCodeSave = passCode
                mPassCode.postValue(ENTER_PASS_CODE_FIRST_TIME)
            }
            passCodeSave == passCode -> {
                PrefUtils(app).putValue("KEY_PASS_CODE", passCode)
                mPassCode.postValue(RE_ENTER_PASS_CODE_SUCCESS)
            }
            else -> {
                passCodeSave = ""
                mPassCode.postValue(RE_ENTER_PASS_CODE_FAIL)
            }
        }
    }

    fun checkLogin(passCode: String) {
        val passCodeStore = PrefUtils(app).getValue("KEY_PASS_CODE", "")
        passCodeLogin.postValue(passCodeStore == passCode)

    }
}
