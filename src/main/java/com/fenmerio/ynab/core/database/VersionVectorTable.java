/*
 * Defines a table holding one integer version per unique name. Inserting NULL as a version stores
 * the default 0, because of ON CONFLICT REPLACE on the NOT NULL column. Unlike the other tables,
 * the single instance is created when the class loads.
 */
package com.fenmerio.ynab.core.database;

public class VersionVectorTable extends NamedTable {
  
  private static final VersionVectorTable instance = new VersionVectorTable();
  
  private VersionVectorTable() {}
  
  public static VersionVectorTable getInstance()
  {
    return instance;
  }

  @Override
  public String getTableName() {
    return "versionVector";
  }

  @Override
  protected String getCreateSql() {
    return getTableName() + " (" //
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " //
        + "name TEXT UNIQUE NOT NULL, "//
        + "version INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0"//
        + ");";
  }

}
