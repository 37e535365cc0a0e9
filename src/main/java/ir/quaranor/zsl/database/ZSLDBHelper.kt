/*
 * Keeps the app's device lists and alarm settings in one local SQLite database, built on
 * SQLiteOpenHelper. onCreate builds eight tables, and every column in them other than id is TEXT
 * NOT NULL. Four tables hold lists: lights (grouped by lighting-category rows), coolers, doors and
 * plugs. The fire, theft and setting tables are each edited through setters that write only the
 * row whose id is 1. Each method gets a connection from writableDatabase and writes with
 * ContentValues or reads with a parameterised query, then walks the cursor into an ArrayList of
 * model objects, so every read returns a fresh snapshot. The add and get methods close the
 * connection before returning, and the next call's writableDatabase opens it again.
 */
package ir.quaranor.zsl.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ir.quaranor.zsl.models.Cooler
import ir.quaranor.zsl.models.Door
import ir.quaranor.zsl.models.Fire
import ir.quaranor.zsl.models.Lighting
import ir.quaranor.zsl.models.LightingCategory
import ir.quaranor.zsl.models.Plug
import ir.quaranor.zsl.models.Setting
import ir.quaranor.zsl.models.Theft

/**
 * Constructing the helper opens nothing. SQLiteOpenHelper creates or opens the DATABASE_NAME file
 * on the first writableDatabase access, and it runs onCreate at that point if the file is new.
 */
class ZSLDBHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * This runs once, when the database file does not yet exist. Every statement goes through db?.
     * so a null db skips all tables. A single failing statement throws and aborts creation, so
     * every statement must stay valid SQL.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // category_id holds the id of a tbl_lighting_category row as text, linked by value only
        // with no foreign key. light_index is the key that updateStatusLighting matches on, so it
        // identifies a light to the status updates separately from its row id.
        db?.execSQL(
            "CREATE TABLE " + TABLE_LIGHTING +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " title TEXT NOT NULL," +
                    " type TEXT NOT NULL," +
                    " category_id TEXT NOT NULL," +
                    " light_index TEXT NOT NULL," +
                    " status TEXT NOT NULL)"
        )

        // The cooler, door and plug tables share this four-column shape, and their add, get,
        // update and updateStatus methods mirror one another.
        db?.execSQL(
            "CREATE TABLE " + TABLE_COOLER +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " title TEXT NOT NULL," +
                    " type TEXT NOT NULL," +
                    " status TEXT NOT NULL)"
        )

        db?.execSQL(
            "CREATE TABLE " + TABLE_DOOR +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " title TEXT NOT NULL," +
                    " type TEXT NOT NULL," +
                    " status TEXT NOT NULL)"
        )

        db?.execSQL(
            "CREATE TABLE " + TABLE_PLUG +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " title TEXT NOT NULL," +
                    " type TEXT NOT NULL," +
                    " status TEXT NOT NULL)"
        )

        // This table holds one settings row of 25 text columns next to id. Every setter below
        // updates id 1, so this row has to be inserted through addSetting before any setter has an
        // effect.
        db?.execSQL(
            "CREATE TABLE " + TABLE_SETTING +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " lastPassword TEXT NOT NULL," +
                    " password TEXT NOT NULL," +
                    " name TEXT NOT NULL," +
                    " simcard TEXT NOT NULL," +
                    " phone1 TEXT NOT NULL," +
                    " phone2 TEXT NOT NULL," +
                    " phone3 TEXT NOT NULL," +
                    " phone4 TEXT NOT NULL," +
                    " phone5 TEXT NOT NULL," +
                    " phone6 TEXT NOT NULL," +
                    " phone7 TEXT NOT NULL," +
                    " phone8 TEXT NOT NULL," +
                    " doorSms TEXT NOT NULL," +
                    " doorStatus TEXT NOT NULL," +
                    " powerSms TEXT NOT NULL," +
                    " powerStatus TEXT NOT NULL," +
                    " fireSms TEXT NOT NULL," +
                    " fireLight TEXT NOT NULL," +
                    " fireAlarm TEXT NOT NULL," +
                    " fireActive TEXT NOT NULL," +
                    " theftSms TEXT NOT NULL," +
                    " theftLight TEXT NOT NULL," +
                    " theftAlarm TEXT NOT NULL," +
                    " theftActive TEXT NOT NULL," +
                    " antenna TEXT NOT NULL)"
        )

        // This table holds one fire row that the setFire* methods address by id 1. The column
        // named fire is read back into the local fireActive in getFire.
        db?.execSQL(
            "CREATE TABLE " + TABLE_FIRE +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " sms TEXT NOT NULL," +
                    " light TEXT NOT NULL," +
                    " alarm TEXT NOT NULL," +
                    " fire TEXT NOT NULL," +
                    " gas TEXT NOT NULL," +
                    " timer TEXT NOT NULL)"
        )

        // This table holds one theft row that the setTheft* methods and setRemote address by id 1.
        // theft and theft2 are separate columns with separate setters.
        db?.execSQL(
            "CREATE TABLE " + TABLE_THEFT +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " sms TEXT NOT NULL," +
                    " light TEXT NOT NULL," +
                    " alarm TEXT NOT NULL," +
                    " theft TEXT NOT NULL," +
                    " theft2 TEXT NOT NULL," +
                    " remote TEXT NOT NULL," +
                    " timer TEXT NOT NULL)"
        )

        // timer is written on insert and afterwards only by updateLightingCategoryTimer.
        // updateLightingCategory leaves timer unchanged.
        db?.execSQL(
            "CREATE TABLE " + TABLE_LIGHTING_CATEGORY +
                    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " title TEXT NOT NULL," +
                    " type TEXT NOT NULL," +
                    " timer TEXT NOT NULL)"
        )
    }

    /**
     * This method has no body, so raising DATABASE_VERSION makes SQLiteOpenHelper call it and
     * leaves every existing table and row as it is. onCreate never runs again for an existing
     * file.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * All five values are stored as text, and status is set only here and by updateStatusLighting.
     * The call returns whether SQLite assigned a row id.
     */
    fun addLighting(
        title: String,
        type: String,
        category_id: String,
        light_index: String,
        status: String
    ): Boolean {
        val contentValues = ContentValues()
        contentValues.put("title", title)
        contentValues.put("type", type)
        contentValues.put("category_id", category_id)
        contentValues.put("light_index", light_index)
        contentValues.put("status", status)
        val db = this.writableDatabase
        // insert returns -1 when the row cannot be written, for example on a NOT NULL failure.
        // AUTOINCREMENT ids start at 1, so a result of id > 0 means the row exists.
        val id = db.insert(TABLE_LIGHTING, null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * This returns every light with no filter, in whatever order SQLite yields, since the query
     * has no ORDER BY. An empty table gives an empty list.
     */
    fun getLighting(): ArrayList<Lighting> {
        val lighting = ArrayList<Lighting>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_LIGHTING", null)
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        res.moveToFirst()
        while (!res.isAfterLast) {
            // Columns are looked up by name, so adding or reordering table columns does not shift
            // these reads.
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val category_id = res.getString(res.getColumnIndex("category_id"))
            val light_index = res.getString(res.getColumnIndex("light_index"))
            val status = res.getString(res.getColumnIndex("status"))
            lighting.add(
                Lighting(
                    id = id,
                    title = title,
                    type = type,
                    category_id = category_id,
                    light_index = light_index,
                    status = status
                )
            )
            res.moveToNext()
        }
        // The cursor is closed before the connection that produced it.
        res.close()
        db.close()
        return lighting
    }

    /**
     * Filters on category_id, not on the row id. It returns every light in the given category.
     */
    fun getLightingByCategory(category: String): ArrayList<Lighting> {
        val lighting = ArrayList<Lighting>()
        val db = this.writableDatabase
        // category is bound as a text argument and compared with the text category_id column. For
        // example, "3" matches a stored "3" but not "03".
        val res = db.rawQuery("select * from $TABLE_LIGHTING WHERE category_id=?", arrayOf(category))
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val category_id = res.getString(res.getColumnIndex("category_id"))
            val light_index = res.getString(res.getColumnIndex("light_index"))
            val status = res.getString(res.getColumnIndex("status"))
            lighting.add(
                Lighting(
                    id = id,
                    title = title,
                    type = type,
                    category_id = category_id,
                    light_index = light_index,
                    status = status
                )
            )
            res.moveToNext()
        }
        res.close()
        db.close()
        return lighting
    }

    /**
     * This returns zero or one lights, because id is the primary key. The text argument is
     * compared against an INTEGER column, so SQLite's column affinity makes "5" match row 5, while
     * a non-numeric string matches nothing and gives an empty list.
     */
    fun getSpecificLighting(id: String): ArrayList<Lighting> {
        val lighting = ArrayList<Lighting>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_LIGHTING WHERE id=?", arrayOf(id))
        res.moveToFirst()
        while (!res.isAfterLast) {
            // The upper-case ID keeps the column value from shadowing the id parameter used in the
            // query.
            val ID = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val category_id = res.getString(res.getColumnIndex("category_id"))
            val light_index = res.getString(res.getColumnIndex("light_index"))
            val status = res.getString(res.getColumnIndex("status"))
            lighting.add(
                Lighting(
                    id = ID,
                    title = title,
                    type = type,
                    category_id = category_id,
                    light_index = light_index,
                    status = status
                )
            )
            res.moveToNext()
        }
        res.close()
        db.close()
        return lighting
    }

    /**
     * If no row has this id, nothing is deleted and no error is raised. Unlike the add and get
     * methods, this one leaves the connection open.
     */
    fun deleteLighting(id: Int) {
        val db = this.writableDatabase
        db.delete(TABLE_LIGHTING, "id =?", arrayOf(id.toString()))
    }

    /**
     * The Int is bound as its decimal text, which matches how category_id is stored. This removes
     * every light of one category and touches no tbl_lighting_category row.
     */
    fun deleteLightingByCategory(category_id:Int) {
        val db = this.writableDatabase
        db.delete(TABLE_LIGHTING, "category_id =?", arrayOf(category_id.toString()))
    }

    /**
     * The id parameter is matched against light_index, not the row id. Every row sharing that
     * index gets the new status: if two lights in different categories both have light_index "4",
     * updateStatusLighting("4", s) changes both.
     */
    fun updateStatusLighting(id: String,status: String) {
        val cv = ContentValues()
        cv.put("status", status)
        val db = this.writableDatabase
        db.update(TABLE_LIGHTING, cv, "light_index =?", arrayOf(id))
    }

    /**
     * status is left out of the values, so an edit through this method keeps the light's current
     * status. Only updateStatusLighting changes it.
     */
    fun updateLighting(id: String, title: String, type: String, category_id:String, light_index:String) {
        val cv = ContentValues()
        cv.put("title", title)
        cv.put("type", type)
        cv.put("category_id", category_id)
        cv.put("light_index", light_index)
        val db = this.writableDatabase
        db.update(TABLE_LIGHTING, cv, "id =?", arrayOf(id))
    }

    /**
     * Adds one category row and reports success the same way as addLighting, through the row id
     * that insert returns.
     */
    fun addLightingCategory(
        title: String,
        type: String,
        timer: String
    ): Boolean {
        val contentValues = ContentValues()
        contentValues.put("title", title)
        contentValues.put("type", type)
        contentValues.put("timer", timer)
        val db = this.writableDatabase
        val id = db.insert(TABLE_LIGHTING_CATEGORY, null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * This returns all categories with no filter. The lightingCategory property below runs this
     * same query on every read.
     */
    fun getLightingCategory(): ArrayList<LightingCategory> {
        val category = ArrayList<LightingCategory>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_LIGHTING_CATEGORY", null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val timer = res.getString(res.getColumnIndex("timer"))
            category.add(
                LightingCategory(
                    id = id,
                    title = title,
                    type = type,
                    timer = timer
                )
            )
            res.moveToNext()
        }
        res.close()
        db.close()
        return category
    }

    /**
     * The WHERE clause writes ID in capitals, and SQLite column names are case-insensitive, so it
     * filters on the id column. The list holds at most one category.
     */
    fun getLightingCategoryById(category: String): ArrayList<LightingCategory> {
        val categories = ArrayList<LightingCategory>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_LIGHTING_CATEGORY WHERE ID=?", arrayOf(category))
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val timer = res.getString(res.getColumnIndex("timer"))
            categories.add(
                LightingCategory(
                    id = id,
                    title = title,
                    type = type,
                    timer = timer
                )
            )
            res.moveToNext()
        }
        res.close()
        db.close()
        return categories
    }

    /**
     * tbl_lighting has no foreign key to this table, so lights keep their category_id after this
     * call. deleteLightingByCategory removes them as a separate call.
     */
    fun deleteLightingCategory(id: Int) {
        val db = this.writableDatabase
        db.delete(TABLE_LIGHTING_CATEGORY, "id =?", arrayOf(id.toString()))
    }

    /**
     * The row is picked by lighting.id. Only title and type are written, so the category's timer
     * survives the edit.
     */
    fun updateLightingCategory(lighting: LightingCategory) {
        val cv = ContentValues()
        cv.put("title", lighting.title)
        cv.put("type", lighting.type)
        val db = this.writableDatabase
        db.update(TABLE_LIGHTING_CATEGORY, cv, "id =?", arrayOf(lighting.id.toString()))
    }

    /**
     * This changes only the timer of the category whose id is given, passed as text and matched
     * through INTEGER affinity.
     */
    fun updateLightingCategoryTimer(id: String,timer: String) {
        val cv = ContentValues()
        cv.put("timer", timer)
        val db = this.writableDatabase
        db.update(TABLE_LIGHTING_CATEGORY, cv, "id =?", arrayOf(id))
    }

    /**
     * Adds one cooler row, with status stored as given. The call reports success through the row
     * id that insert returns.
     */
    fun addCooler(
        title: String,
        type: String,
        status: String
    ): Boolean {
        val contentValues = ContentValues()
        contentValues.put("title",title)
        contentValues.put("type",type)
        contentValues.put("status",status)
        val db = this.writableDatabase
        val id = db.insert(TABLE_COOLER,null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * The row order of this list defines the 1-based positions that updateStatusCooler uses.
     */
    fun getCooler():ArrayList<Cooler> {
        val cooler = ArrayList<Cooler>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_COOLER",null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val status = res.getString(res.getColumnIndex("status"))
            cooler.add(Cooler(
                id = id,
                title = title,
                type = type,
                status = status
            ))
            res.moveToNext()
        }
        res.close()
        db.close()
        return cooler
    }

    fun deleteCooler(id:Int) {
        val db = this.writableDatabase
        db.delete(TABLE_COOLER,"id =?", arrayOf(id.toString()))
    }

    /**
     * Only title and type change. Status is written only through updateStatusCooler.
     */
    fun updateCooler(id:String,title:String, type:String) {
        val cv = ContentValues()
        cv.put("title", title)
        cv.put("type", type)
        val db = this.writableDatabase
        db.update(TABLE_COOLER, cv, "id =?", arrayOf(id))
    }

    // id is the 1-based position of the row in the table, not its row id
    fun updateStatusCooler(id:String,status:String){
        // getCooler runs a full read and closes the connection, so the writableDatabase call below
        // opens it again.
        var cooler = getCooler()
        val cv = ContentValues()
        var theId:String
        // id.toInt() throws NumberFormatException on non-numeric text, and positions must start at
        // 1. For example, with three coolers whose ids are 4, 7 and 9, id "2" takes index 1 and
        // updates row 7, while id "4" fails 3 >= 4 and changes nothing.
        if( cooler.size>=id.toInt() ){
            theId = cooler[id.toInt() - 1].id.toString()
            cv.put("status", status)
            val db = this.writableDatabase
            db.update(TABLE_COOLER, cv, "id =?", arrayOf(theId))
        }
    }

    /**
     * Adds one door row in the same shape as a cooler. The call reports success through the
     * returned row id.
     */
    fun addDoor(
        title: String,
        type: String,
        status: String
    ): Boolean {
        val contentValues = ContentValues()
        contentValues.put("title",title)
        contentValues.put("type",type)
        contentValues.put("status",status)
        val db = this.writableDatabase
        val id = db.insert(TABLE_DOOR,null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * The row order of this list defines the positions that updateStatusDoor counts through.
     */
    fun getDoor():ArrayList<Door> {
        val door = ArrayList<Door>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_DOOR",null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val status = res.getString(res.getColumnIndex("status"))
            door.add(Door(
                id = id,
                title = title,
                type = type,
                status = status
            ))
            res.moveToNext()
        }
        res.close()
        db.close()
        return door
    }

    fun deleteDoor(id:Int) {
        val db = this.writableDatabase
        db.delete(TABLE_DOOR,"id =?", arrayOf(id.toString()))
    }

    /**
     * Only title and type change, and status is kept.
     */
    fun updateDoor(id:String,title:String, type:String) {
        val cv = ContentValues()
        cv.put("title", title)
        cv.put("type", type)
        val db = this.writableDatabase
        db.update(TABLE_DOOR, cv, "id =?", arrayOf(id))
    }

    // id is the 1-based position of the row in the table, not its row id
    fun updateStatusDoor(id:String,status:String){
        // Works the same way as updateStatusCooler: it maps the position to a row id through the
        // getDoor list, and a position above the row count changes nothing.
        var door = getDoor()
        var theId:String
        if( door.size>=id.toInt() ){
            theId = door[id.toInt() - 1].id.toString()
            val cv = ContentValues()
            cv.put("status", status)
            val db = this.writableDatabase
            db.update(TABLE_DOOR, cv, "id =?", arrayOf(theId))
        }
    }

    /**
     * Adds one plug row in the same shape as a cooler. The call reports success through the
     * returned row id.
     */
    fun addPlug(
        title: String,
        type: String,
        status: String
    ): Boolean {
        val contentValues = ContentValues()
        contentValues.put("title",title)
        contentValues.put("type",type)
        contentValues.put("status",status)
        val db = this.writableDatabase
        val id = db.insert(TABLE_PLUG,null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * The row order of this list defines the positions that updateStatusPlug counts through.
     */
    fun getPlug():ArrayList<Plug> {
        val plug = ArrayList<Plug>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_PLUG",null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val title = res.getString(res.getColumnIndex("title"))
            val type = res.getString(res.getColumnIndex("type"))
            val status = res.getString(res.getColumnIndex("status"))
            plug.add(Plug(
                id = id,
                title = title,
                type = type,
                status = status
            ))
            res.moveToNext()
        }
        res.close()
        db.close()
        return plug
    }

    fun deletePlug(id:Int) {
        val db = this.writableDatabase
        db.delete(TABLE_PLUG,"id =?", arrayOf(id.toString()))
    }

    /**
     * Only title and type change, and status is kept.
     */
    fun updatePlug(id:String,title:String, type:String) {
        val cv = ContentValues()
        cv.put("title", title)
        cv.put("type", type)
        val db = this.writableDatabase
        db.update(TABLE_PLUG, cv, "id =?", arrayOf(id))
    }

    // id is the 1-based position of the row in the table, not its row id
    fun updateStatusPlug(id:String,status:String){
        // Works the same way as updateStatusCooler, applied to the plug list. Non-numeric text
        // throws NumberFormatException.
        var plug = getPlug()
        var theId:String
        if( plug.size>=id.toInt() ){
            theId = plug[id.toInt() - 1].id.toString()
            val cv = ContentValues()
            cv.put("status", status)
            val db = this.writableDatabase
            db.update(TABLE_PLUG, cv, "id =?", arrayOf(theId))
        }
    }

    /**
     * The first row ever inserted into tbl_fire gets id 1, and that is the only row the setFire*
     * methods change. AUTOINCREMENT never reuses an id, so if that row is deleted and another is
     * added, the setters reach no row.
     */
    fun addFire(fire: Fire) : Boolean {
        val contentValues = ContentValues()
        contentValues.put("sms",fire.sms)
        contentValues.put("light",fire.light)
        contentValues.put("alarm",fire.alarm)
        contentValues.put("fire",fire.fire)
        contentValues.put("gas",fire.gas)
        contentValues.put("timer",fire.timer)
        val db = this.writableDatabase
        val id = db.insert(TABLE_FIRE,null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * This returns every fire row, although the setters maintain only the one with id 1.
     */
    fun getFire():ArrayList<Fire> {
        val fire = ArrayList<Fire>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_FIRE",null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val sms = res.getString(res.getColumnIndex("sms"))
            val light = res.getString(res.getColumnIndex("light"))
            val alarm = res.getString(res.getColumnIndex("alarm"))
            // The local is named fireActive so that it does not shadow the list named fire that
            // this method fills.
            val fireActive = res.getString(res.getColumnIndex("fire"))
            val gas = res.getString(res.getColumnIndex("gas"))
            val timer = res.getString(res.getColumnIndex("timer"))
            fire.add(Fire(
                id = id,
                sms = sms,
                light = light,
                alarm = alarm,
                fire = fireActive,
                gas = gas,
                timer = timer
            ))
            res.moveToNext()
        }
        res.close()
        db.close()
        return fire
    }

    /**
     * This updates the sms column of row 1 only. If that row does not exist, update matches zero
     * rows and the call does nothing, with no error.
     */
    fun setFireSms(sms:String){
        val cv = ContentValues()
        cv.put("sms", sms)
        val db = this.writableDatabase
        db.update(TABLE_FIRE, cv, "id =?", arrayOf("1"))
    }

    /**
     * Like every setFire* method, this writes a single column of row 1 and leaves the other fire
     * columns as they were.
     */
    fun setFireLight(light:String){
        val cv = ContentValues()
        cv.put("light", light)
        val db = this.writableDatabase
        db.update(TABLE_FIRE, cv, "id =?", arrayOf("1"))
    }

    fun setFireAlarm(alarm:String){
        val cv = ContentValues()
        cv.put("alarm", alarm)
        val db = this.writableDatabase
        db.update(TABLE_FIRE, cv, "id =?", arrayOf("1"))
    }

    /**
     * This writes the column named fire, which getFire returns as the Fire model's fire field.
     */
    fun setFireActive(fire:String){
        val cv = ContentValues()
        cv.put("fire", fire)
        val db = this.writableDatabase
        db.update(TABLE_FIRE, cv, "id =?", arrayOf("1"))
    }

    fun setFireGas(gas:String){
        val cv = ContentValues()
        cv.put("gas", gas)
        val db = this.writableDatabase
        db.update(TABLE_FIRE, cv, "id =?", arrayOf("1"))
    }

    /**
     * The timer is stored as plain text, with no format checked here.
     */
    fun setFireTimer(timer:String){
        val cv = ContentValues()
        cv.put("timer", timer)
        val db = this.writableDatabase
        db.update(TABLE_FIRE, cv, "id =?", arrayOf("1"))
    }

    /**
     * The first row ever inserted into tbl_theft gets id 1, which is the only row that the
     * setTheft* methods and setRemote change.
     */
    fun addTheft(theft: Theft) : Boolean {
        val contentValues = ContentValues()
        contentValues.put("sms",theft.sms)
        contentValues.put("light",theft.light)
        contentValues.put("alarm",theft.alarm)
        contentValues.put("theft",theft.theft)
        contentValues.put("theft2",theft.theft2)
        contentValues.put("remote",theft.remote)
        contentValues.put("timer",theft.timer)
        val db = this.writableDatabase
        val id = db.insert(TABLE_THEFT,null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * This returns every theft row, although only row 1 is kept current by the setters.
     */
    fun getTheft():ArrayList<Theft> {
        val theft = ArrayList<Theft>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_THEFT",null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val sms = res.getString(res.getColumnIndex("sms"))
            val light = res.getString(res.getColumnIndex("light"))
            val alarm = res.getString(res.getColumnIndex("alarm"))
            // The local is named theft1 so that it does not shadow the list named theft that this
            // method fills.
            val theft1 = res.getString(res.getColumnIndex("theft"))
            val theft2 = res.getString(res.getColumnIndex("theft2"))
            val remote = res.getString(res.getColumnIndex("remote"))
            val timer = res.getString(res.getColumnIndex("timer"))
            theft.add(Theft(
                id = id,
                sms = sms,
                light = light,
                alarm = alarm,
                theft = theft1,
                theft2 = theft2,
                remote = remote,
                timer = timer
            ))
            res.moveToNext()
        }
        res.close()
        db.close()
        return theft
    }

    /**
     * Each theft setter writes one column of row 1, and a missing row 1 makes the update a silent
     * no-op.
     */
    fun setTheftSms(sms:String){
        val cv = ContentValues()
        cv.put("sms", sms)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    fun setTheftLight(light:String){
        val cv = ContentValues()
        cv.put("light", light)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    fun setTheftAlarm(alarm:String){
        val cv = ContentValues()
        cv.put("alarm", alarm)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    fun setTheftTheft(theft:String){
        val cv = ContentValues()
        cv.put("theft", theft)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    /**
     * theft2 is a separate column from theft, so setting one leaves the other unchanged.
     */
    fun setTheftTheft2(theft2:String){
        val cv = ContentValues()
        cv.put("theft2", theft2)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    /**
     * Despite the name, this writes the remote column of tbl_theft, row 1, and touches no setting.
     */
    fun setRemote(remote:String){
        val cv = ContentValues()
        cv.put("remote", remote)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    fun setTheftTimer(timer:String){
        val cv = ContentValues()
        cv.put("timer", timer)
        val db = this.writableDatabase
        db.update(TABLE_THEFT, cv, "id =?", arrayOf("1"))
    }

    /**
     * The first row ever inserted gets id 1, and that row is the only one that setAntenna through
     * setPowerStatus change. Every Setting field must be non-null to satisfy the NOT NULL columns,
     * or insert returns -1 and this returns false.
     */
    fun addSetting(setting:Setting) : Boolean {
        val contentValues = ContentValues()
        contentValues.put("lastPassword",setting.lastPassword)
        contentValues.put("password",setting.password)
        contentValues.put("name",setting.name)
        contentValues.put("simcard",setting.simcard)
        contentValues.put("phone1",setting.phone1)
        contentValues.put("phone2",setting.phone2)
        contentValues.put("phone3",setting.phone3)
        contentValues.put("phone4",setting.phone4)
        contentValues.put("phone5",setting.phone5)
        contentValues.put("phone6",setting.phone6)
        contentValues.put("phone7",setting.phone7)
        contentValues.put("phone8",setting.phone8)
        contentValues.put("doorSms",setting.doorSms)
        contentValues.put("doorStatus",setting.doorStatus)
        contentValues.put("powerSms",setting.powerSms)
        contentValues.put("powerStatus",setting.powerStatus)
        contentValues.put("fireSms",setting.fireSms)
        contentValues.put("fireLight",setting.fireLight)
        contentValues.put("fireAlarm",setting.fireAlarm)
        contentValues.put("fireActive",setting.fireActive)
        contentValues.put("theftSms",setting.theftSms)
        contentValues.put("theftLight",setting.theftLight)
        contentValues.put("theftAlarm",setting.theftAlarm)
        contentValues.put("theftActive",setting.theftActive)
        contentValues.put("antenna",setting.antenna)
        val db = this.writableDatabase
        val id = db.insert(TABLE_SETTING,null, contentValues)
        db.close()
        return id > 0
    }

    /**
     * This returns all setting rows, usually the single row with id 1. The setting property below
     * runs this same query on every read.
     */
    fun getSetting():ArrayList<Setting> {
        val setting = ArrayList<Setting>()
        val db = this.writableDatabase
        val res = db.rawQuery("select * from $TABLE_SETTING",null)
        res.moveToFirst()
        while (!res.isAfterLast) {
            val id = res.getInt(res.getColumnIndex("id"))
            val lastPassword = res.getString(res.getColumnIndex("lastPassword"))
            val password = res.getString(res.getColumnIndex("password"))
            val name = res.getString(res.getColumnIndex("name"))
            val simcard = res.getString(res.getColumnIndex("simcard"))
            val phone1 = res.getString(res.getColumnIndex("phone1"))
            val phone2 = res.getString(res.getColumnIndex("phone2"))
            val phone3 = res.getString(res.getColumnIndex("phone3"))
            val phone4 = res.getString(res.getColumnIndex("phone4"))
            val phone5 = res.getString(res.getColumnIndex("phone5"))
            val phone6 = res.getString(res.getColumnIndex("phone6"))
            val phone7 = res.getString(res.getColumnIndex("phone7"))
            val phone8 = res.getString(res.getColumnIndex("phone8"))
            val doorSms = res.getString(res.getColumnIndex("doorSms"))
            val doorStatus = res.getString(res.getColumnIndex("doorStatus"))
            val powerSms = res.getString(res.getColumnIndex("powerSms"))
            val powerStatus = res.getString(res.getColumnIndex("powerStatus"))
            val fireSms = res.getString(res.getColumnIndex("fireSms"))
            val fireLight = res.getString(res.getColumnIndex("fireLight"))
            val fireAlarm = res.getString(res.getColumnIndex("fireAlarm"))
            val fireActive = res.getString(res.getColumnIndex("fireActive"))
            val theftSms = res.getString(res.getColumnIndex("theftSms"))
            val theftLight = res.getString(res.getColumnIndex("theftLight"))
            val theftAlarm = res.getString(res.getColumnIndex("theftAlarm"))
            val theftActive = res.getString(res.getColumnIndex("theftActive"))
            val antenna = res.getString(res.getColumnIndex("antenna"))
            setting.add(Setting(
                id = id,
                lastPassword = lastPassword,
                password = password,
                name = name,
                simcard = simcard,
                phone1 = phone1,
                phone2 = phone2 ,
                phone3 = phone3,
                phone4 = phone4,
                phone5 = phone5,
                phone6 = phone6,
                phone7 = phone7,
                phone8 = phone8,
                doorSms = doorSms,
                doorStatus = doorStatus,
                powerSms = powerSms,
                powerStatus = powerStatus,
                fireSms = fireSms,
                fireLight = fireLight,
                fireAlarm = fireAlarm,
                fireActive = fireActive,
                theftSms = theftSms,
                theftLight = theftLight,
                theftAlarm = theftAlarm,
                theftActive = theftActive,
                antenna = antenna
            ))
            res.moveToNext()
        }
        res.close()
        db.close()
        return setting
    }

    /**
     * Each setting setter updates one column of row id 1 and changes nothing when that row is
     * absent.
     */
    fun setAntenna(antenna:String){
        val cv = ContentValues()
        cv.put("antenna", antenna)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    /**
     * This stores only what it is given. Keeping the old password here and setting a new one takes
     * a call to this method and a call to setPassword.
     */
    fun setLastPassword(lastPassword:String){
        val cv = ContentValues()
        cv.put("lastPassword", lastPassword)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPassword(password:String){
        val cv = ContentValues()
        cv.put("password", password)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setName(name:String){
        val cv = ContentValues()
        cv.put("name", name)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setSimcard(simcard:String){
        val cv = ContentValues()
        cv.put("simcard", simcard)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    /**
     * phone1 through phone8 are independent columns, and each setPhoneN method writes just its own
     * column of row 1.
     */
    fun setPhone1(phone1:String){
        val cv = ContentValues()
        cv.put("phone1", phone1)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone2(phone2:String){
        val cv = ContentValues()
        cv.put("phone2", phone2)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone3(phone3:String){
        val cv = ContentValues()
        cv.put("phone3", phone3)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone4(phone4:String){
        val cv = ContentValues()
        cv.put("phone4", phone4)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone5(phone5:String){
        val cv = ContentValues()
        cv.put("phone5", phone5)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone6(phone6:String){
        val cv = ContentValues()
        cv.put("phone6", phone6)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone7(phone7:String){
        val cv = ContentValues()
        cv.put("phone7", phone7)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPhone8(phone8:String){
        val cv = ContentValues()
        cv.put("phone8", phone8)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    /**
     * The door, power and other flags are stored as text, so any string is accepted and no value
     * is checked here.
     */
    fun setDoorSms(doorSms:String){
        val cv = ContentValues()
        cv.put("doorSms", doorSms)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setDoorStatus(doorStatus:String){
        val cv = ContentValues()
        cv.put("doorStatus", doorStatus)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPowerSms(powerSms:String){
        val cv = ContentValues()
        cv.put("powerSms", powerSms)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    fun setPowerStatus(powerStatus:String){
        val cv = ContentValues()
        cv.put("powerStatus", powerStatus)
        val db = this.writableDatabase
        db.update(TABLE_SETTING, cv, "id =?", arrayOf("1"))
    }

    /** Property forms of the getters above, as most callers read them. */
    @get:JvmName("settingRows") val setting get() = getSetting()
    /**
     * Every read of fire runs getFire, a full query that opens and closes the connection, so it is
     * not a cached value. The JvmName is needed because without it the property getter would
     * compile to getFire(), which would clash with the method of the same name.
     */
    @get:JvmName("fireRows") val fire get() = getFire()
    /**
     * The getter is renamed for the same clash with getLightingCategory(). Each read returns a
     * newly built list.
     */
    @get:JvmName("lightingCategoryRows") val lightingCategory get() = getLightingCategory()

    /**
     * The SQL strings use these names, and the table names are not visible outside the helper.
     */
    companion object {
        // The database is created under this file name in the app's database directory.
        private const val DATABASE_NAME = "ZSL.db"
        private const val TABLE_LIGHTING = "tbl_lighting"
        private const val TABLE_COOLER = "tbl_cooler"
        private const val TABLE_DOOR = "tbl_door"
        private const val TABLE_PLUG = "tbl_plug"
        private const val TABLE_FIRE = "tbl_fire"
        private const val TABLE_THEFT = "tbl_theft"
        private const val TABLE_LIGHTING_CATEGORY = "tbl_lighting_category"
        private const val TABLE_SETTING = "tbl_setting"
        // Raising this value makes SQLiteOpenHelper call onUpgrade, which has no body, instead of
        // onCreate for databases that already exist.
        private const val DATABASE_VERSION = 1
    }
}
