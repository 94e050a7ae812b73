package com.priratia.svwentrynaviapp.calendar.alwayshave;

/**
 * The process-2 twin of ServiceDT, paired with ReceiverDO in MyApp's daemon configuration; it runs
 * the same watch over CalendarService and DownloadService.
 */
public class ServiceDO extends ServiceDT {
}
