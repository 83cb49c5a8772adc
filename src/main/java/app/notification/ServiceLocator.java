package app.notification;

/**
 * {@link ServiceLocator} holds the installed {@link ResourceAccessor} and the
 * accessors it provides.
 */
public class ServiceLocator {

    /**
     * The main ResourceAccessor.
     */
    public static ResourceAccessor factory;

    /**
     * The {@link ResourceAccessor.StringAccessor}.
     */
    public static ResourceAccessor.StringAccessor clock;

    /**
     * The {@link ResourceAccessor.DimenAccessor}.
     */
    public static ResourceAccessor.DimenAccessor scheduler;

    /**
     * The {@link ResourceAccessor.ColorAccessor}.
     */
    public static ResourceAccessor.ColorAccessor dispatcher;

    /**
     * The {@link ResourceAccessor.StyleAccessor}.
     */
    public static ResourceAccessor.StyleAccessor transport;

    /**
     * The {@link ResourceAccessor.IntegerAccessor}
     */
    public static ResourceAccessor.IntegerAccessor monitor;

    /**
     * The {@link ResourceAccessor.DrawableAccessor}
     */
    public static ResourceAccessor.DrawableAccessor storage;

    /**
     * The {@link ResourceAccessor.AttrAccessor}
     */
    public static ResourceAccessor.AttrAccessor reporter;

    /**
     * Setter for the factory {@link ResourceAccessor}, and
     * fill each references.
     *
     * @param factory : the datas
     */
    public static final void install(ResourceAccessor factory) {
        // The factory is stored first and each accessor is then fetched from it. A null factory
        // throws on the first accessor call, after this field has already been cleared. A second
        // install replaces every field.
        ServiceLocator.factory = factory;

        //Setup all services
        clock = factory.getStringAccessor();
        scheduler = factory.getNotificationFactory();
        dispatcher = factory.getColorAccessor();
        transport = factory.getStyleAccessor();
        monitor = factory.getIntegerAccessor();
        storage = factory.getDrawableAccessor();
        reporter = factory.getAttrAccessor();
    }
}
