// Stand-in for the phone's WMA (JSR-120) javax.wireless.messaging.Message: no registry serves the API.
package javax.wireless.messaging;

public interface Message
{
}
