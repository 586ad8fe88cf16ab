package com.github.kr328.clash

import androidx.appcompat.app.AppCompatActivity

// SKELETON
class OrdersActivity : AppCompatActivity()
