package com.zenlavan;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FormDefFieldFormDefRelation {
    private String nameFormDef;
    private long formDefFieldId;

    public FormDefFieldFormDefRelation(String nameFormDef, long formDefFieldId) {
        this.nameFormDef = nameFormDef;
        this.formDefFieldId = formDefFieldId;
    }

    public String getNameFormDef() {
        return nameFormDef;
    }

    public void setNameFormDef(String nameFormDef) {
        this.nameFormDef = nameFormDef;
    }

    public long getFormDefFieldId() {
        return formDefFieldId;
    }

    public void setFormDefFieldId(long formDefFieldId) {
        this.formDefFieldId = formDefFieldId;
    }

    public void addRelation(SQLiteDatabase gnatDatabase){
        gnatDatabase = GNATDbHelper.beginTransaction(gnatDatabase, "addRelation");
        try {
            //Each form field can be related to many form definitions but each relation have only one definition.
            //Get field definition ID.
            long formDefFieldId = this.formDefFieldId;

            //Get form definition id
            String formDefQuery = "SELECT id FROM form_def WHERE name = ?";
            Cursor result = gnatDatabase.rawQuery(formDefQuery, new String[]{this.nameFormDef});
            long formDefId = 0;
            if (result.moveToFirst()){
                formDefId = result.getLong(0);
            }
            result.close();

            //Only insert the relation if the form definition exists.
            if(formDefId != 0) {
                //Insert relation between form definition and field definition.
                ContentValues values = new ContentValues();
                values.put("form_def_field_id", formDefFieldId);
                values.put("form_def_id", formDefId);
                gnatDatabase.insert("form_def_field_form_def_relation", null, values);
            }
            gnatDatabase.setTransactionSuccessful();
        }finally {
            gnatDatabase.endTransaction();
        }
    }

}
