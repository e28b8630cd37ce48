/*
 * Manages the app's local SQLite tables on demand. onCreate and onUpgrade do nothing, so a table
 * exists only after CreateTable is called with one of the nine known names, either directly or
 * through the checkTable_ flag of MyReplaceRecord and QueryRecord. Every method that opens the
 * database closes it before returning, except QueryRecord, which leaves it open for the returned
 * Cursor. Table names and WHERE clauses go into the SQL verbatim, so callers pass well-formed
 * fragments; only MyReplaceRecord binds values as parameters.
 */
package com.tortanor.ting.commom;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public  class SQLiteHelper extends SQLiteOpenHelper {

	private static final String ParamTableName = "cfg_param";
	private static final String BookInfoTableName = "md_bookinfo";
	private static final String BookFileTableName = "md_bookfile";
	private static final String BookPlayParamTableName = "md_bookplayparam";
	private static final String BookFootPrintTableName = "md_bookfootprint";
	private static final String HelpTableName = "md_help";
	private static final String ADTableName = "md_ad";
	private static final String SearchHistorytableName = "md_searchhistory";
	private static final String SearchHotKeywordsTableName = "md_searchhotkeywords";

	public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	/**
	 * Left empty: no schema exists when the file is created, and CreateTable builds each table
	 * later with IF NOT EXISTS.
	 */
	@Override
	public void onCreate(SQLiteDatabase db_) {
	}

	/**
	 * Empty, so raising the version changes no existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db_, int oldVersion, int newVersion) {

	}

	/**
	 * Matches the name case-insensitively against the nine constants and runs that table's CREATE
	 * TABLE IF NOT EXISTS, so repeating a call for an existing table changes nothing. Any other
	 * name does nothing, and a null name throws NullPointerException at the first
	 * equalsIgnoreCase. The name as passed, not the constant, goes into the SQL.
	 */
	public  void CreateTable(String tableName_) {
		if (tableName_.equalsIgnoreCase(ParamTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," + " param_name VARCHAR(50) DEFAULT ''"
					+ ", param_value VARCHAR(50) DEFAULT ''"
					+ ", param_Description NVARCHAR(100) DEFAULT ''"
					+ ")";

			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			// Closing here means a caller such as MyReplaceRecord must reopen the database
			// afterwards.
			db_.close();

		} 
		else if (tableName_.equalsIgnoreCase(BookInfoTableName)) {
			// COLLATE NOCASE makes comparisons on bookid ignore letter case.
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," + " bookid VARCHAR(36) COLLATE NOCASE NOT NULL"  
					+ ", bookname NVARCHAR(50) DEFAULT ''"
					+ ", briefintroduction NVARCHAR(512) DEFAULT ''"
					+ ", author NVARCHAR(30) DEFAULT ''" 
					+ ", publish INTEGER DEFAULT 0"
					+ ", publishname NVARCHAR(20) DEFAULT ''" 
					+ ", xingji INTEGER DEFAULT 0"
					+ ", classid INTEGER DEFAULT 0"
					+ ", filepath VARCHAR(30) DEFAULT ''" 
					+ ", indeximage VARCHAR(30) DEFAULT ''"
					+ ", stat INTEGER DEFAULT 0" 
					+ ", adddate NVARCHAR(10)" 				
					+ ", classname NVARCHAR(20) DEFAULT ''" 
					+ ", classaid INTEGER DEFAULT 0" 
					+ ", classaname NVARCHAR(20) DEFAULT ''" 
					+ ", cnt INTEGER DEFAULT 0" 
					+ ", hit INTEGER DEFAULT 0" 
					+ ", lastplaydate  INTEGER" 
					+ ")";

			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
		else if (tableName_.equalsIgnoreCase(BookFileTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " bookfileid INTEGER NOT NULL" 
					 + ", bookid VARCHAR(36) COLLATE NOCASE DEFAULT ''" 
					 + ", title NVARCHAR(50) DEFAULT ''"
					 + ", numberset INTEGER DEFAULT 0" 
					 + ", filesize INTEGER DEFAULT 0" 
					 + ", filepath VARCHAR(30) DEFAULT ''" 
					 + ", filename VARCHAR(30) DEFAULT ''"
					 + ", filetype VARCHAR(3) DEFAULT ''" 
					 + ", stat INTEGER DEFAULT 0" 
					 + ", downloadstat INTEGER DEFAULT 0" 
					 + ", downloadsize INTEGER DEFAULT 0" 
					 + ", restsize INTEGER DEFAULT 0" 
					 + ", downloaddate VARCHAR(19)" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();

		} 
		else if (tableName_.equalsIgnoreCase(BookPlayParamTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " bookid VARCHAR(36) COLLATE NOCASE NOT NULL" 
					 + ", bookfileid INTEGER DEFAULT 0" 
					 + ", numberset INTEGER DEFAULT 0" 
					 + ", currentposition INTEGER DEFAULT 0" 
					 + ", isLoadlocalfile INTEGER DEFAULT 0" 
					 + ", adddate VARCHAR(19)" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
		else if (tableName_.equalsIgnoreCase(BookFootPrintTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " bookid VARCHAR(36) COLLATE NOCASE NOT NULL" 
					 + ", isloadlocalfile INTEGER DEFAULT 0" 
					 + ", adddate VARCHAR(19)" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
		else if (tableName_.equalsIgnoreCase(HelpTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " helpid INTEGER DEFAULT 0" 
					 + ", title NVARCHAR(50) DEFAULT ''" 
					 + ", briefintroduction NVARCHAR(50) DEFAULT ''" 
					 + ", sort DEFAULT 0" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
		else if (tableName_.equalsIgnoreCase(ADTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " areaindex INTEGER DEFAULT 0" 
					 + ", title NVARCHAR(50) DEFAULT ''" 
					 + ", indeximage VARCHAR(30) DEFAULT ''" 
					 + ", openurl NVARCHAR(200) DEFAULT ''" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
		else if (tableName_.equalsIgnoreCase(SearchHistorytableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " keywords NVARCHAR(100) DEFAULT ''" 
					 + ", cnt INTEGER DEFAULT 0" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
		else if (tableName_.equalsIgnoreCase(SearchHotKeywordsTableName)) {
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName_ + "(id INTEGER PRIMARY KEY," 
					 + " keywords NVARCHAR(100) DEFAULT ''" 
					 + ", cnt INTEGER DEFAULT 0" 
					 + ")";
			SQLiteDatabase db_ = this.getWritableDatabase();
			db_.execSQL(sql);
			db_.close();
		}
	}

	/**
	 * Drops any named table, known or not. Null or empty names are ignored, and IF EXISTS turns a
	 * missing table into a no-op.
	 */
	public  void DropTable(String tableName_) {
		
		  if( tableName_!=null && !tableName_.equalsIgnoreCase("") )  
		  {
			  	SQLiteDatabase db_ = this.getWritableDatabase();
			  	String sql = "DROP TABLE IF EXISTS " + tableName_;
				db_.execSQL(sql);
				db_.close();
		  }
		
	}
	
	/**
	 * Updates the rows matching whereStr_ if any exist; otherwise it inserts a row only when
	 * mustInsert_ is true. If the column and value arrays differ in length, nothing happens at
	 * all. whereStr_ is appended verbatim and must be a non-empty condition.
	 */
	public  void MyReplaceRecord( Boolean checkTable_ , Boolean mustInsert_  ,  String tableName_ ,  String[] columnStr_  ,  String[] valuesStr_ ,  String whereStr_) {
		
		  if( columnStr_.length == valuesStr_.length)  
		  {
			  if(checkTable_)
			  {
				  // Runs before the database is opened below, because CreateTable closes the
				  // connection it uses.
				  CreateTable(tableName_);
			  }
			  	SQLiteDatabase db_ = this.getWritableDatabase();
				
			  	String sql_ = "SELECT * FROM " + tableName_ + " WHERE " + whereStr_;

				// Only the row count is used, to choose between UPDATE and INSERT; no row contents
				// are read.
				Cursor cursor_ =db_.rawQuery(sql_, null);
				
				sql_ = "";
				
				// 值通过绑定参数传入
				if(cursor_.getCount()>0)
				{
					String str_ = "";
					
					// Example: columns {"param_name","param_value"} give
					// "param_name=?,param_value=?", so the statement is UPDATE cfg_param SET
					// param_name=?,param_value=? WHERE followed by whereStr_.
					for (int i = 0; i < columnStr_.length; i++)
					{
						if(i ==0)
						{
							str_ = columnStr_[i] + "=?";
						}
						else
						{
							str_ = str_ + "," + columnStr_[i] + "=?";
						}
					}
					
					sql_ = "UPDATE " + tableName_ +  " SET " + str_ + " WHERE " + whereStr_;
				}
				else
				{
					if(mustInsert_)
					{
						String col_ = "";
						String val_ = "";
						
						// The same two columns give col_ "param_name,param_value" and val_ "?,?",
						// that is INSERT INTO cfg_param (param_name,param_value) VALUES (?,?).
						for (int i = 0; i < columnStr_.length; i++)
						{
							if(i ==0)
							{
								col_ = columnStr_[i];
								val_ =  "?";
							}
							else
							{
								col_ = col_ + "," + columnStr_[i];
								val_ = val_ + ",?";
							}
						}
						sql_ = "INSERT INTO " + tableName_ +  " (" +  col_ +  ") VALUES (" +  val_ +  ")";
					}
				}
				cursor_.close();
				
				// sql_ is still empty when no row matched and mustInsert_ is false, so nothing is
				// written.
				if( !sql_.equalsIgnoreCase("") )  
				{					
					// Values bind to the ?s by position, in columnStr_ order. An update sets every
					// listed column on every matching row.
					db_.execSQL(sql_, valuesStr_);
				}
				
				db_.close();							
		  }		
	}
	
	/**
	 * Runs the caller's full SELECT in sql_; tableName_ is used only for the optional CreateTable.
	 * The database stays open because the returned Cursor reads from it, so the caller closes the
	 * Cursor.
	 */
	public Cursor QueryRecord( Boolean checkTable_ ,  String tableName_ ,  String sql_)
	{
		if(checkTable_)
		  {
			  CreateTable(tableName_);
		  }
		
		SQLiteDatabase db_ = this.getReadableDatabase();
		Cursor cursor_ =db_.rawQuery(sql_, null);
		return cursor_;
	}
	
	
	/**
	 * A null or empty tableName_ does nothing. A null or empty where_ leaves out the WHERE clause
	 * and deletes every row of the table.
	 */
	public void DeleteRecord( String tableName_ ,  String where_){
		if( tableName_!=null && !tableName_.equalsIgnoreCase("") )  
		  {
			  	String sql = "DELETE FROM " + tableName_ ;
			  	
			  	if(where_ !=null && !where_.equalsIgnoreCase("") )  
				  {
			  		sql = sql + " WHERE " + where_ ;
				  }
			  	
			  	SQLiteDatabase db_ = this.getWritableDatabase();
			  	
				db_.execSQL(sql);
				db_.close();
		  }
	}
}
