// Host glue: the Mixin service that lets the real Mixin library transform the game's classes in host.GameLoader.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

/**
 * Mixin service of the host (found through META-INF/services). Class bytes and resources come from
 * the app class loader, which sees the same class path as every GameLoader; the transformer factory
 * arrives through {@link #offer}. Applied mixins are reported to {@link #onApply}.
 */
public class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IMixinAuditTrail {
    static volatile IMixinTransformerFactory factory;
    /** Told (target class, mixin class) for every mixin applied. */
    static volatile BiConsumer<String, String> onApply = (t, m) -> { };
    private static final ClassLoader APP = HostMixinService.class.getClassLoader();

    @Override public String getName() { return "Host"; }
    @Override public boolean isValid() { return true; }
    @Override public void offer(IMixinInternal internal) {
        // Only an internal that is an IMixinTransformerFactory is kept in the static field; every
        // internal still goes to the superclass.
        if (internal instanceof IMixinTransformerFactory f) factory = f;
        super.offer(internal);
    }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_17; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return this; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return APP.getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new Log(name); }

    // IClassProvider
    @SuppressWarnings("deprecation")
    @Override public URL[] getClassPath() { return GameLoader.classPath(HostMixinService.class.getClassLoader()); }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, APP);
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, APP);
    }

    // IClassBytecodeProvider: the untransformed bytes from the class path
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    /**
     * The runTransformers argument is ignored; flags go straight to ClassReader.accept, so 0
     * parses code, debug data and frames.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        String res = name.replace('.', '/') + ".class";
        try (InputStream in = APP.getResourceAsStream(res)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, flags);
            return node;
        }
    }

    // IMixinAuditTrail
    @Override public void onApply(String className, String mixinName) { onApply.accept(className, mixinName); }
    /**
     * Post-processing and generation are not reported; only onApply reaches the static callback.
     */
    @Override public void onPostProcess(String className) { }
    @Override public void onGenerate(String className, String generatorName) { }

    /** Boot service: nothing to prepare. */
    public static class Boot implements IMixinServiceBootstrap {
        @Override public String getName() { return "Host"; }
        @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
        @Override public void bootstrap() { }
    }

    /** Global properties: a plain map. */
    public static class Props implements IGlobalPropertyService {
        record Key(String name) implements IPropertyKey { }
        private final Map<IPropertyKey, Object> map = new ConcurrentHashMap<>();
        /**
         * A fresh Key per lookup still finds stored values, since record equality compares the
         * name.
         */
        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) map.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) {
            // ConcurrentHashMap rejects null values, so null removes the key and later reads with
            // a default give that default.
            if (value == null) map.remove(key); else map.put(key, value);
        }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) map.getOrDefault(key, def); }
        @Override public String getPropertyString(IPropertyKey key, String def) {
            Object v = map.get(key);
            return v == null ? def : v.toString();
        }
    }

    /** Mixin's log lines go through SLF4J. */
    static class Log extends LoggerAdapterAbstract {
        private final Logger log;
        Log(String name) { super(name); log = LoggerFactory.getLogger(name); }
        @Override public String getType() { return "SLF4J"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public void log(Level level, String msg, Object... args) {
            switch (level) {
                case FATAL, ERROR -> log.error(msg, args);
                case WARN -> log.warn(msg, args);
                case INFO -> log.info(msg, args);
                case DEBUG -> log.debug(msg, args);
                default -> log.trace(msg, args);
            }
        }
        /**
         * The throwable becomes the only argument, which SLF4J prints as the exception when the
         * message has no placeholder for it.
         */
        @Override public void log(Level level, String msg, Throwable t) { log(level, msg, new Object[]{t}); }
        @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing " + t, t); return t; }
    }
}
