// Stand-in for firebase-messaging's MessagingClientEvent as the vendored proto classes name it
// (app.proto.Metadata): the message that Message2 carries in field 1. It carries no fields here.
package app.proto;

public final class Metadata {
}
