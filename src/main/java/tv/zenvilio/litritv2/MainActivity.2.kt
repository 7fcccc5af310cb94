package tv.zenvilio.litritv2

// Tu página principal
private  val START_URL = "https://www.start-page.example"
