package com.gl.doutu.main

import androidx.appcompat.app.AppCompatActivity

/** The home screen that the splash opens. */
class HomeActivity : AppCompatActivity()
