/*
 * Defines the scheduled-transaction table, which has the transaction columns plus frequency and
 * twiceAMonthStartDay, and computes a schedule's next date. applyFrequency maps each frequency
 * name to a step in years, months, weeks or days and adds it with date4j's DateTime. "Once" and
 * "TwiceAMonth" follow their own rules.
 */
package com.fenmerio.ynab.core.database;

import hirondelle.date4j.DateTime;

public class ScheduledTxnTable extends Table {
  private static ScheduledTxnTable instance;

  private ScheduledTxnTable() {}

  public static ScheduledTxnTable getInstance() {
    if (instance == null)
      instance = new ScheduledTxnTable();

    return instance;
  }

  @Override
  public String getTableName() {
    return "scheduledTxnTable";
  }

  @Override
  protected String getCreateSql() {
    return getTableName() + " ( " //
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " //
        + "deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "guid TEXT UNIQUE, " //
        + "version TEXT, " //
        + "madeWithKnowledge TEXT, " //

        + " date TEXT, " //
        + "accountId INTEGER, " //
        + "payeeId INTEGER, " //
        + "memo TEXT, " //

        + "amount INTEGER, " //
        + "importedAmount TEXT, " //
        
        + "categoryId INTEGER, " //
        + "parentId INTEGER, " //
        + "flag INTEGER, " //

        + "checkNo TEXT, " //
        + "cleared INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "synced INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1, " //
        + "accepted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1, " //
        + "transferGuid TEXT, " //
        + "targAccountId INTEGER, " //
        + "dateEnteredFromSchedule TEXT, " //
        + "frequency TEXT, " //
        + "twiceAMonthStartDay INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0" //
        + ");";
  }

  /**
   * A frequency that matches no case throws IllegalArgumentException, and a null frequency makes
   * the String switch throw NullPointerException. "Once" returns the input unchanged, including
   * any time part.
   */
  public static DateTime applyFrequency(DateTime currentDate, String frequency, int twiceAMonthStartDay) {
    int years = 0;
    int months = 0;
    int days = 0;
    int weeks = 0;

    switch (frequency) {
      default:
        throw new IllegalArgumentException("Unknown frequency '" + frequency + "'");

      case "Once":
        return currentDate;

      case "Daily":
        months = 0;
        weeks = 0;
        days = 1;
        years = 0;
        break;
      case "Weekly":
        months = 0;
        weeks = 1;
        days = 0;
        years = 0;
        break;
      case "EveryOtherWeek":
        months = 0;
        weeks = 2;
        days = 0;
        years = 0;
        break;
      case "Every4Weeks":
        months = 0;
        weeks = 4;
        days = 0;
        years = 0;
        break;
      case "Monthly":
        months = 1;
        weeks = 0;
        days = 0;
        years = 0;
        break;
      case "EveryOtherMonth":
        months = 2;
        weeks = 0;
        days = 0;
        years = 0;
        break;
      case "Every3Months":
        months = 3;
        weeks = 0;
        days = 0;
        years = 0;
        break;
      case "Every4Months":
        months = 4;
        weeks = 0;
        days = 0;
        years = 0;
        break;
      case "TwiceAYear":
        months = 6;
        weeks = 0;
        days = 0;
        years = 0;
        break;
      case "Yearly":
        months = 0;
        weeks = 0;
        days = 0;
        years = 1;
        break;
      case "EveryOtherYear":
        months = 0;
        weeks = 0;
        days = 0;
        years = 2;
        break;
      case "TwiceAMonth":
        // Allowed start days are 1 to 15; every call with TwiceAMonth checks this before using the
        // day.
        if (twiceAMonthStartDay <= 0) {
          throw new IllegalArgumentException("twiceAMonthStartDay must be greater than 0 (it's " + twiceAMonthStartDay  + ")");
        }
        
        if(twiceAMonthStartDay > 15) {
          throw new IllegalArgumentException("twiceAMonthStartDay cannot be greater than 15 (it's " + twiceAMonthStartDay  + ")");
        }
        
        // On the start day the result is 15 days later, e.g. 10th → 25th. If that passes into the
        // next month, the end of the current month is used instead: with start day 15 in a 28-day
        // month, the 30th does not exist, so the 28th is returned.
        if(currentDate.getDay() == twiceAMonthStartDay) {
          // second date of the month: 15 days later, capped at the end of this month
          DateTime nextDate = currentDate.plus(0, 0, 15, 0, 0, 0, 0, DateTime.DayOverflow.Abort);
          currentDate = nextDate.getMonth() == currentDate.getMonth()
              ? nextDate
              : currentDate.getEndOfMonth();
          
          currentDate = currentDate.truncate(DateTime.Unit.DAY);
          
          return currentDate;
        } else {
          // first date of the month: advance one month, then move to the start day
          DateTime nextMonth = currentDate.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
          DateTime newDate = DateTime.forDateOnly(nextMonth.getYear(), nextMonth.getMonth(), twiceAMonthStartDay);
          
          return newDate;
        }
    }

    // Weeks become days (EveryOtherWeek adds 14). LastDay overflow clamps a missing day to the
    // month's end, so a Monthly step from the 31st lands on the last day of a 30-day month, and a
    // Yearly step from February 29 gives February 28.
    currentDate = currentDate.plus(years, months, weeks * 7 + days, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);

    // drop the time portion of the date
    currentDate = currentDate.truncate(DateTime.Unit.DAY);

    return currentDate;
  }
}
