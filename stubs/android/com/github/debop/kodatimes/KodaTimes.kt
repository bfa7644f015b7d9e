// Stand-in for koda-time's joda-time extensions (com.github.debop:koda-time is not served):
// the one member the app calls, handed on to joda-time.
package com.github.debop.kodatimes

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

fun DateTime.asUtc(): DateTime = this.toDateTime(DateTimeZone.UTC)
