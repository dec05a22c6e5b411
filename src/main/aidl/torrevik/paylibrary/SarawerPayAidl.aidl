package torrevik.paylibrary;

interface SarawerPayAidl {

    void payResult(int state, String flag);
}
