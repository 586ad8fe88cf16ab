package com.github.kr328.clash

class ShopDesign
