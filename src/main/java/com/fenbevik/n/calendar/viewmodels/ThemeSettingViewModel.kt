/*
 * Declares a ViewModel subclass that holds no state or behaviour.
 */
package com.fenbevik.n.calendar.viewmodels

import androidx.lifecycle.ViewModel

class ThemeSettingViewModel : ViewModel()
