/*
 * Sorts orders oldest first by createdAt using compareValues, which places nulls first.
 */
package com.github.kr328.clash.util

/** 按 createdAt 升序比较订单。 */
class CreatedAtComparator : Comparator<V2BoardApi.Order> {
    override fun compare(o1: V2BoardApi.Order, o2: V2BoardApi.Order): Int {
        return compareValues(o1.createdAt, o2.createdAt)
    }
}
