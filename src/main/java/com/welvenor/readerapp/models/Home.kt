/*
 * Groups the home screen payload into a message list and a list of series entries.
 */
package com.welvenor.readerapp.models

class Home(
    val messages:List<Message>,
    val entries:List<SeriesEntry>
) {

    class Message(val id:Int,val title:String,val message:String,val variant:String,val platform:String) {

    }


    class SeriesEntry(val id:Int,val title: String,val type: Int,val genre:Int,val sort: Int) {

    }
}
