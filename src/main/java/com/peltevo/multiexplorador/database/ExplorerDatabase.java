/*
 * Stores the file explorer's local state in SQLite: saved SMB and remote servers, cached folder
 * sizes, per-tab navigation paths and bookmarks. Every public method opens the helper's database,
 * wraps its work in a transaction, and swallows exceptions, signalling failure only through its
 * return value or a default result. Most methods close the shared handle in their finally block.
 * The cursor-returning queries leave the handle open, so callers must close the cursor and then
 * call closeDatabase or closeConnection. Row ids are not generated by SQLite; each insert first
 * asks getLastId for the current highest _id and adds one.
 */
package com.peltevo.multiexplorador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExplorerDatabase extends SQLiteOpenHelper {
	/**
	 * onCreate and onUpgrade both use these statements, so new and upgraded installs get the same
	 * layout. The path tables share one column set, which lets the tab methods take any of them by
	 * name. No column is a primary key, so the methods below supply _id themselves and nothing
	 * stops duplicates.
	 */
	private final String createTamanosTable="CREATE TABLE Tamanos (_id INTEGER, nombre TEXT,registros INTEGER, tamano DOUBLE)",createRecorridosTable="CREATE TABLE Recorridos (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPfisicosTable="CREATE TABLE Pfisicos (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPsambaTable="CREATE TABLE Psamba (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPftpTable="CREATE TABLE Pftp (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPdbxTable="CREATE TABLE Pdbx (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPgdvTable="CREATE TABLE Pgdv (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPsscTable="CREATE TABLE Pssc (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createPsdeTable="CREATE TABLE Psde (_id INTEGER, nombre TEXT, direccion TEXT, posicion INTEGER, tipodirectorio INTEGER, tab INTEGER)",createMarcadoresTable="CREATE TABLE Marcadores (_id INTEGER, nombre TEXT, enlace TEXT, tipo TEXT, datos TEXT, posicion INTEGER)";
	/**
	 * Each method reassigns this handle. A method that closes it in its finally block leaves it
	 * closed for the next caller, which must reopen it through getWritableDatabase or
	 * getReadableDatabase.
	 */
	private SQLiteDatabase database;
	/**
	 * The version passed here is compared with the stored one; a higher value triggers onUpgrade
	 * with the old number.
	 */
	public ExplorerDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context,name,factory,version);
	}
	/**
	 * Returns the open cursor for rows whose nombre equals file, or null if the query threw. The
	 * database is not closed here because closing it would invalidate the cursor. The caller owns
	 * both the cursor and the connection.
	 */
	public Cursor findByName(String tableName,String file){
		Cursor consulta=null;
		// The table name is concatenated into the SQL, while the name is bound as a parameter.
		String filtro="SELECT * from "+tableName+" WHERE nombre=?";
		try{
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery(filtro,new String[]{String.valueOf(file)});
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			// Ending the transaction after setTransactionSuccessful commits it. If an exception
			// skipped that call, ending it rolls back instead.
			try{
				assert database!=null;
				database.endTransaction();
			}
			catch(Exception exception){
			}
		}

		return consulta;
	}
	/**
	 * Closes the handle this class last opened, then the helper's own cached connection. Use it
	 * after findByName, queryAll or queryByTab, which leave the database open.
	 */
	public void closeDatabase(){
		try{
			 if(database!=null && database.isOpen()){database.close();}
			 close();
		}
		catch(Exception exception){
		}
	}
	/**
	 * Deletes every cached size whose name starts with the path's first segment. For
	 * "/storage/emulated/0" the search for "/" starts at index 1 and finds index 8, so the pattern
	 * is "/storage%".
	 */
	public void deleteTamanosByPrefix(String path){
		String comando;
		try {
			// If the path has no second "/", indexOf returns -1 and substring throws; the catch
			// then skips the delete entirely.
			path=path.substring(0,path.indexOf("/",1));
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			comando="DELETE FROM Tamanos WHERE nombre LIKE ?";
			database.execSQL(comando,new Object[]{path+"%"});
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally
		{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
	}
	/**
	 * Removes the last row that the unordered query returns for the given tab. It matches that row
	 * by both _id and nombre, because _id alone is not guaranteed unique.
	 */
	public void deleteLastByTab(String table,int tab){
		String comando,direccion,id;
		Cursor consulta=null;
		try {
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery("SELECT _id, nombre from "+table+" WHERE tab="+tab,null);
			if(consulta.getCount()>0){
				consulta.moveToLast();
				id=consulta.getString(0);
				direccion=consulta.getString(1);
				// The cursor is closed before the DELETE runs. The finally block checks isClosed
				// so it does not close it a second time.
				consulta.close();
				comando="DELETE FROM "+table+" WHERE _id="+id+" AND nombre=?";
				database.execSQL(comando,new Object[]{String.valueOf(direccion)});
			}
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally
		{try{
				if(consulta!=null && !consulta.isClosed()){consulta.close();}
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
	}
	/**
	 * Deletes only rows matching both the id and the name. The name goes through String.valueOf,
	 * so a null becomes the text "null".
	 */
	public void deleteEntry(String table,Integer id,String direccion){
		String comando;
		try {
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			comando="DELETE FROM "+table+" WHERE _id="+id+" AND nombre=?";
			database.execSQL(comando,new Object[]{String.valueOf(direccion)});
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally
		{try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
	}
	/**
	 * An id of -1 means insert a new row with the next free id; any other id updates that row in
	 * place. The method returns true even when an empty direccion means nothing is written; it
	 * returns false only when an exception occurs.
	 */
	public boolean saveSmbServer(int id,String nombre,String direccion,String usuario,String clave){
		String direccionFinal;
		int idNuevo=id;
		ContentValues nuevoRegistro;
		try {
			// getLastId opens and closes the shared handle, so it must run before the database is
			// opened below. Otherwise it would close the connection this method is about to use.
			if(id==-1){idNuevo=getLastId("ServidoresSmb")+1;}
			direccionFinal="smb://"+(direccion.endsWith("/")?direccion:direccion+"/");
			if(!direccion.equalsIgnoreCase("")){
				nombre="smb://"+(nombre.equalsIgnoreCase("")?direccion:nombre);
				database=getWritableDatabase();
				assert database!=null;
				database.beginTransaction();
				nuevoRegistro=new ContentValues();
				if(id==-1){nuevoRegistro.put("_id",idNuevo);}
				nuevoRegistro.put("nombre",nombre);
				nuevoRegistro.put("direccion",direccionFinal);
				nuevoRegistro.put("usuario",usuario);
				nuevoRegistro.put("clave",clave);
				if(id==-1)
					database.insert("ServidoresSmb",null,nuevoRegistro);
				else
					database.update("ServidoresSmb",nuevoRegistro,"_id="+id,null);
				database.setTransactionSuccessful();
			}
			return true;
		}
		catch(Exception exception1){
			return false;
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
				// Returning from finally overrides the try block's true when closing the database
				// fails.
				return false;
			}
		}
	}
	/**
	 * Like saveSmbServer, an id of -1 inserts and any other id updates. A row is written for
	 * ftp-style types only when an address is given. The types dbx, ssc, ode and gdv are written
	 * regardless, since their address is optional.
	 */
	public boolean saveRemoteServer(int id,String nombre,String direccion,String usuario,String clave,int puerto,String tipo,String protocolo){
		int idNuevo=id;
		ContentValues nuevoRegistro;
		try {
			if(id==-1){idNuevo=getLastId("ServidoresRemotos")+1;}
			// "ftps" also passes the startsWith("ftp") test, so it follows the same
			// address-required rule and name fallback as "ftp".
			if((!direccion.equalsIgnoreCase("") && tipo.startsWith("ftp")) || (tipo.equals("dbx") || tipo.equals("ssc") || tipo.equals("ode") || tipo.equals("gdv"))){
				if(tipo.startsWith("ftp") && nombre.equalsIgnoreCase("")){nombre=direccion;}
				database=getWritableDatabase();
				assert database!=null;
				database.beginTransaction();
				nuevoRegistro=new ContentValues();
				if(id==-1){nuevoRegistro.put("_id",idNuevo);}
				if(tipo.equals("ftp")){nuevoRegistro.put("nombre","ftp://"+nombre);
					nuevoRegistro.put("direccion","ftp://"+direccion);
				}
				else if(tipo.equals("dbx")){nuevoRegistro.put("nombre","dbx://"+nombre);
					// For dbx the address is stored without a scheme prefix, and the value "0"
					// means no address is stored. On an update, that leaves the column's existing
					// value unchanged.
					if(!direccion.equals("0"))
						nuevoRegistro.put("direccion",direccion);
				}
				else if(tipo.equals("ftps")){nuevoRegistro.put("nombre","ftps://"+nombre);
					nuevoRegistro.put("direccion","ftps://"+direccion);
				}
				else if(tipo.equals("ssc")){nuevoRegistro.put("nombre","ssc://"+nombre);
					if(!direccion.equals(""))
						nuevoRegistro.put("direccion","ssc://"+direccion);
				}
				else if(tipo.equals("ode")){nuevoRegistro.put("nombre","ode://"+nombre);
					if(!direccion.equals(""))
						nuevoRegistro.put("direccion","ode://"+direccion);
				}
				else if(tipo.equals("gdv")){nuevoRegistro.put("nombre","gdv://"+nombre);
					if(!direccion.equals(""))
						nuevoRegistro.put("direccion","gdv://"+direccion);
				}
				// The password is written only together with a non-empty user, so an empty user
				// leaves both columns untouched. A port of -1 likewise means no port is stored.
				if(!usuario.equals("")){nuevoRegistro.put("usuario",usuario);
					nuevoRegistro.put("clave",clave);
				}
				if(puerto!=-1){nuevoRegistro.put("puerto",puerto);
				}
				nuevoRegistro.put("tipo",tipo);
				nuevoRegistro.put("protocolo",protocolo);
				if(id==-1)
					database.insert("ServidoresRemotos",null,nuevoRegistro);
				else
					database.update("ServidoresRemotos",nuevoRegistro,"_id="+id,null);
				database.setTransactionSuccessful();
			}
			return true;
		}
		catch(Exception exception1){
			return false;
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
				return false;
			}
		}
	}
	/**
	 * Caches the size for one path under a fresh id, with the count written as text. The Tamanos
	 * table declares registros INTEGER, so SQLite's type affinity stores it back as a number.
	 */
	public boolean insertTamano(String nombre,long cantidadRegistros,long tamanoFinal){
		ContentValues nuevoRegistro;
		try {
			int ultimo=getLastId("Tamanos")+1;
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			nuevoRegistro=new ContentValues();
			nuevoRegistro.put("_id",ultimo);
			nuevoRegistro.put("nombre",nombre);
			nuevoRegistro.put("registros",String.valueOf(cantidadRegistros));
			nuevoRegistro.put("tamano",tamanoFinal);
			database.insert("Tamanos",null,nuevoRegistro);
			database.setTransactionSuccessful();
		}
		catch(Exception exception){
			return false;
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
				return false;
			}
		}
		return true;
	}
	/**
	 * Overwrites the name, count and size of the row with the given id. If no row has that id,
	 * update changes nothing and the method still returns true.
	 */
	public boolean updateTamano(String nombre,long cantidadRegistros,long tamanoFinal,int id){
		ContentValues nuevoRegistro;
		try {
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			nuevoRegistro=new ContentValues();
			nuevoRegistro.put("nombre",nombre);
			nuevoRegistro.put("registros",String.valueOf(cantidadRegistros));
			nuevoRegistro.put("tamano",tamanoFinal);
			database.update("Tamanos",nuevoRegistro,"_id="+id,null);
			database.setTransactionSuccessful();
		}
		catch(Exception exception){
			return false;
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
				return false;
			}
		}
		return true;
	}
	// Returns true when the insert failed, false on success.
	public boolean insertDirectoryEntry(String table,String nombre,String direccion,int posicion,int tipoDirectorio,int tab){
		ContentValues nuevoRegistro;
		try {
			// Like the other inserts, this reads the next id first because getLastId closes the
			// shared handle before this method reopens it.
			int ultimo=getLastId(table)+1;
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			nuevoRegistro=new ContentValues();
			nuevoRegistro.put("_id",ultimo);
			nuevoRegistro.put("nombre",nombre);
			nuevoRegistro.put("direccion",direccion);
			nuevoRegistro.put("posicion",posicion);
			nuevoRegistro.put("tipodirectorio",tipoDirectorio);
			nuevoRegistro.put("tab",tab);
			database.insert(table,null,nuevoRegistro);
			database.setTransactionSuccessful();
		}
		catch(Exception exception){
			return true;
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
				return true;
			}
		}
		return false;
	}
	/**
	 * Bookmarks receive the next id after the current maximum, so with ids 1 to 4 stored the new
	 * bookmark gets 5.
	 */
	public boolean insertBookmark(String nombre,String enlace,String tipo,String datos,int posicion){
		ContentValues nuevoRegistro;
		try {
			int ultimo=getLastId("Marcadores")+1;
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			nuevoRegistro=new ContentValues();
			nuevoRegistro.put("_id",ultimo);
			nuevoRegistro.put("nombre",nombre);
			nuevoRegistro.put("enlace",enlace);
			nuevoRegistro.put("tipo",tipo);
			nuevoRegistro.put("datos",datos);
			nuevoRegistro.put("posicion",posicion);
			database.insert("Marcadores",null,nuevoRegistro);
			database.setTransactionSuccessful();
		}
		catch(Exception exception){
			return false;
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the name in the last row the query yields for that tab, or "" when the tab has no
	 * rows or the query fails.
	 */
	public String getLastName(String table,int tab){
		Cursor consulta=null;
		String ultimo="";
		try{
			database=getReadableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery("SELECT nombre from "+table+" WHERE tab="+tab,null);
			if(consulta.getCount()>0){
				consulta.moveToLast();
				ultimo=consulta.getString(0);
			}
			else{
				ultimo="";
			}
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				if(consulta!=null){consulta.close();}
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
		return ultimo;
	}
	/**
	 * Unlike closeDatabase, this closes only the handle this class opened and leaves the helper
	 * itself alone.
	 */
	public void closeConnection(){
		try{
			if(database!=null && database.isOpen()){database.close();}
		}
		catch(Exception exception){
		}
	}
	/**
	 * Defaults to true, so a failed query, such as one on a table that does not exist, reports the
	 * table as empty.
	 */
	public boolean isTableEmpty(String table){
		Cursor consulta=null;
		boolean vacia=true;
		try{
			database=getReadableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery("SELECT _id from "+table,null);
			if(consulta.moveToFirst()){vacia=false;}
			else{vacia=true;}
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				if(consulta!=null){consulta.close();}
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
		return vacia;
	}
	/**
	 * Returns every row of the table and leaves the database open for the cursor. The result is
	 * null if the query threw.
	 */
	public Cursor queryAll(String tableName){
		String filtro="SELECT * from "+tableName;
		Cursor consulta=null;
		try{
			database=getReadableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery(filtro,null);
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				assert database!=null;
				database.endTransaction();
			}
			catch(Exception exception){
			}
		}
		return consulta;
	}
	/**
	 * When rows exist, the cursor comes back already moved to the last row, which is the current
	 * position for that tab. The caller reads from there without moving to the first row.
	 */
	public Cursor queryByTab(String tableName,int idTab){
		String filtro="SELECT * from "+tableName+" WHERE tab="+idTab;
		Cursor consulta=null;
		try{
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery(filtro,null);
			if(consulta!=null && consulta.getCount()>0){consulta.moveToLast();}
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				assert database!=null;
				database.endTransaction();
			}
			catch(Exception exception){
			}
		}
		return consulta;
	}
	/**
	 * The query orders by _id so the last row holds the maximum. For ids 3 and 7 it returns 7, so
	 * callers assign 8. It returns 0 for an empty table or a failed query, so the first inserted
	 * id is 1.
	 */
	public int getLastId(String tableName){
		String query;
		Cursor consulta=null;
		int ultimo=0;
		try{
			database=getReadableDatabase();
			assert database!=null;
			database.beginTransaction();
			query="SELECT _id from "+tableName+" ORDER BY _id";
			consulta=database.rawQuery(query,null);
			if(consulta.getCount()>0){
				consulta.moveToLast();
				ultimo=consulta.getInt(0);
			}
			else{
				ultimo=0;
			}
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				if(consulta!=null){consulta.close();}
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
		return ultimo;
	}
	/**
	 * The count comes from the cursor's row count, and it is 0 if the query fails.
	 */
	public int countByTab(String table,int tab){
		Cursor consulta=null;
		int cuantos=0;
		try{
			database=getReadableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery("SELECT _id from "+table+" WHERE tab="+tab,null);
			cuantos=consulta.getCount();
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				if(consulta!=null){consulta.close();}
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
		return cuantos;
	}
	/**
	 * Counts every row of the table, returning 0 on failure.
	 */
	public int count(String table){
		Cursor consulta=null;
		int cuantos=0;
		try{
			database=getReadableDatabase();
			assert database!=null;
			database.beginTransaction();
			consulta=database.rawQuery("SELECT _id from "+table,null);
			cuantos=consulta.getCount();
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				if(consulta!=null){consulta.close();}
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
		return cuantos;
	}
	/**
	 * Removes every path row belonging to one tab, leaving other tabs' rows in place.
	 */
	public void deleteByTab(String table,int tab){
		String comando;
		try {
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			comando="DELETE FROM "+table+" WHERE tab="+tab;
			database.execSQL(comando);
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally
		{try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
	}
	/**
	 * Empties the table but keeps its definition.
	 */
	public void deleteAll(String table){
		String comando;
		try{
			database=getWritableDatabase();
			assert database!=null;
			database.beginTransaction();
			comando="DELETE FROM "+table;
			database.execSQL(comando);
			database.setTransactionSuccessful();
		}
		catch(Exception exception1){
		}
		finally{
			try{
				if(database!=null && database.isOpen()){database.endTransaction();database.close();}
			}
			catch(Exception exception){
			}
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			db.execSQL("CREATE TABLE ServidoresSmb (_id INTEGER, nombre TEXT, direccion TEXT, usuario TEXT, clave TEXT)");
			db.execSQL("CREATE TABLE ServidoresRemotos (_id INTEGER, nombre TEXT, direccion TEXT, usuario TEXT, clave TEXT, puerto INTEGER, tipo TEXT, protocolo TEXT)");
			db.execSQL(createTamanosTable);
			db.execSQL(createRecorridosTable);
			db.execSQL(createPfisicosTable);
			db.execSQL(createPsambaTable);
			db.execSQL(createPftpTable);
			db.execSQL(createPdbxTable);
			db.execSQL(createPgdvTable);
			db.execSQL(createMarcadoresTable);
			db.execSQL(createPsscTable);
			db.execSQL(createPsdeTable);

		}
		catch(Exception exception){
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version blocks are not exclusive: upgrading from version 7 runs every block in
		// order. Each block has its own try, so a failing statement only skips the rest of that
		// block. This step drops and recreates the cached sizes and path tables, discarding their
		// rows, and adds the protocolo column to the remote servers.
		if(oldVersion<8){
			try{
				db.execSQL("DROP TABLE IF EXISTS Tamanos");
				db.execSQL(createTamanosTable);
				db.execSQL("DROP TABLE IF EXISTS Recorridos");
				db.execSQL(createRecorridosTable);
				db.execSQL("DROP TABLE IF EXISTS Pfisicos");
				db.execSQL(createPfisicosTable);
				db.execSQL("DROP TABLE IF EXISTS Psamba");
				db.execSQL(createPsambaTable);
				db.execSQL("DROP TABLE IF EXISTS Pftp");
				db.execSQL(createPftpTable);
				db.execSQL("DROP TABLE IF EXISTS Pdbx");
				db.execSQL(createPdbxTable);
				db.execSQL("DROP TABLE IF EXISTS Pgdv");
				db.execSQL(createPgdvTable);
				db.execSQL("ALTER TABLE ServidoresRemotos ADD COLUMN protocolo TEXT");
			}
			catch(Exception exception){
			}
		}
		if(oldVersion<9){
			try{
				db.execSQL(createMarcadoresTable);
				db.execSQL(createPsscTable);
			}
			catch(Exception exception){
			}
		}
		// Pssc is dropped and rebuilt here even though the previous block may have just created
		// it, so every upgrade path ends with the same definition.
		if(oldVersion<10){
			try{
				db.execSQL("DROP TABLE IF EXISTS Pssc");
				db.execSQL(createPsscTable);
				db.execSQL(createPsdeTable);
			}
			catch(Exception exception){
			}
		}
		if(oldVersion<11){
			try{
				db.execSQL("DROP TABLE IF EXISTS Psde");
				db.execSQL(createPsdeTable);
			}
			catch(Exception exception){
			}
		}
		if(oldVersion<12){
			try{
				db.execSQL("UPDATE ServidoresRemotos set tipo='ode',nombre=REPLACE(nombre,'sde://','ode://'),direccion=REPLACE(direccion,'sde://','ode://') WHERE tipo = 'sde'");
				db.execSQL("UPDATE Marcadores set tipo='ode',enlace=REPLACE(enlace,'sde://','ode://') WHERE tipo = 'sde'");
			}
			catch(Exception exception){
			}
		}
	}
}
