/*
 * Provides every Context with the shared DatabaseHelper, always built from the application
 * context.
 */
package com.zalrario.parradeveloper.frasesdeldia

import android.content.Context

import com.zalrario.parradeveloper.frasesdeldia.DB.DatabaseHelper

val Context.database: DatabaseHelper
    get() = DatabaseHelper.Instance(applicationContext)
