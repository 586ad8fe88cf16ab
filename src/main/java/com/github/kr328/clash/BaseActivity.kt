package com.github.kr328.clash

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity<D> : AppCompatActivity()
