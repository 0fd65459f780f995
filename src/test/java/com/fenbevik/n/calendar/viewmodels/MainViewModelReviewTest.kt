/*
 * Checks the review-prompt target MainViewModel returns for each number of "not now" answers.
 */
package com.fenbevik.n.calendar.viewmodels

import com.fenbevik.n.calendar.resetDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainViewModelReviewTest {
    @After
    fun tearDown() = resetDatabase()

    @Test
    fun reviewTargetRisesWithEachNotNowAndPassesTheCountLimitAfterSix() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        // Counts 0 to 6 give rising targets from 5 to 200; counts 7 and 8 both give 201.
        assertEquals(listOf(5, 10, 25, 40, 70, 110, 200, 201, 201), (0..8).map { vm.getTimeShowReview(it) })
    }
}
