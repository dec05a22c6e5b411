// Stand-in of the wallet app's interface (outside code): only the method SarawakAPI calls.
package my.gov.sarawak.paybills;

interface IPayAidlInterface {

    String getTargetPackName();
}
