/*
 * Task body that refreshes all three calendar widget kinds, CalendarWidget, CalendarWidgetTwoWeeks
 * and CalendarScheduleWidget, by calling each Companion update with the stored context. create
 * builds a fresh task bound to the same context and a new continuation. invoke calls create and
 * then runs invokeSuspend on the new task with E_2.a. invokeSuspend passes the incoming result to
 * r_2.b before the updates and returns E_2.a.
 */
package com.fenbevik.n.calendar.widget;

import Ba.p_2;

import Ma.J_2;

import android.content.Context;

import ma.E_2;
import ma.r_2;

import ra.d_2;

import ta.e_2;
import ta.i_2;

@e_2(c = "com.fenbevik.n.calendar.widget.UpdateWidgetReceiver$onReceive$1$1", f = "UpdateWidgetReceiver.kt", l = {}, m = "invokeSuspend", v = 1)
public final class UpdateWidgetTask extends i_2 implements p_2 {
    public final Context context;

    public UpdateWidgetTask(Context context, d_2<? super UpdateWidgetTask> continuation) {
        super(2, (d_2) continuation);
        this.context = context;
    }

    @Override
    public final d_2<E_2> create(Object value, d_2<?> continuation) {
        // Each run gets its own instance: the context is shared between copies, but the
        // continuation is not.
        return (d_2<E_2>) (d_2) new UpdateWidgetTask(this.context, (d_2) continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((UpdateWidgetTask) (Object) create((J_2) scope, (d_2) continuation)).invokeSuspend(E_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        sa.a_2 suspended = sa.a_2.COROUTINE_SUSPENDED;
        r_2.b(result);
        // Refresh every widget type with the given context.
        boolean calendarWidgetFlag = CalendarWidget.flag;
        Context localContext = this.context;
        CalendarWidget.Companion.update(localContext);
        boolean twoWeeksFlag = CalendarWidgetTwoWeeks.flag;
        CalendarWidgetTwoWeeks.Companion.update(localContext);
        int scheduleWidgetFlag = CalendarScheduleWidget.state;
        CalendarScheduleWidget.Companion.update(localContext);
        return E_2.a;
    }
}
