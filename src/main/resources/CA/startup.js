function showTime() {
    var seconds = sk.getService("device.gettime")();
    ui.welcome.text = "Seconds since 1970: " + seconds;
}
