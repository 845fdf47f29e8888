// Stand-in for the program that loads the plug-in: the base of a probe. It holds what the program
// hands in (target, credentials, platform), takes the probe's reports (progress, found targets,
// credential results, scan log) and keeps scan caches in files.
package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.test.TestTargetContext;
import com.fennerix.setting.ProgramSettings;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public abstract class AbstractProbe implements Callable<ProbeResult> {
	private static final Logger log = Logger.getLogger(AbstractProbe.class);

	private TestTargetContext context;
	private String platform;
	private ProbeLogger probeLogger;
	private volatile int progress = -1;
	private final boolean aborted = false;
	private final List<FoundTarget> foundTargets = Collections.synchronizedList(new ArrayList<FoundTarget>());
	private final Map<Credential, CredentialResult> credentialResults = Collections.synchronizedMap(new LinkedHashMap<Credential, CredentialResult>());
	private final AddressResolver addressResolver = new AddressResolver();

	/**
	 * Hands the probe its target and credentials, and the platform named in its manifest.
	 */
	public void init(TestTargetContext context, String platform) {
		this.context = context;
		this.platform = platform;
		this.probeLogger = new ProbeLogger(getClass(), context.getTarget());
	}

	/**
	 * Scans the target.
	 */
	@Override
	public abstract ProbeResult call() throws Exception;

	public Target getTarget() {
		return context.getTarget();
	}

	/**
	 * The credentials handed in that are of the class asked for, in the order given. The test
	 * context holds the credentials of one platform only, so every one of them counts as of the
	 * type asked for.
	 */
	public <T extends Credential> List<T> getCredentials(String type, Class<T> cls) {
		List<T> ret = new ArrayList<T>();
		if (context.getCredentials() != null) {
			for (Credential c : context.getCredentials()) {
				if (cls.isInstance(c)) {
					ret.add(cls.cast(c));
				}
			}
		}
		return ret;
	}

	/**
	 * The option as set on the credential, else (also for a null credential) set to the
	 * definition's default.
	 */
	public <T> Option<T> getOption(Credential cred, OptionDef<T> def) {
		Option<T> option = cred != null ? cred.getOption(def) : null;
		return option != null ? option : def.option(def.getDefaultValue());
	}

	/**
	 * Reports how far the scan is, 0 to 100.
	 */
	public void progress(int percent) {
		if (percent != progress) {
			progress = percent;
			log.debug(platform + " " + getTarget() + ": " + percent + "%");
		}
	}

	/**
	 * Reports a further target to scan, with the probe that should scan it (null: any) and
	 * options for that scan.
	 */
	public void foundTarget(Target target, PlatformTargetSpec spec, Option<?>... options) {
		foundTargets.add(new FoundTarget(target, spec, options));
		log.debug(platform + " " + getTarget() + ": found " + target + (spec != null ? " " + spec : "") + (options.length > 0 ? " " + Arrays.toString(options) : ""));
	}

	public List<FoundTarget> getFoundTargets() {
		return new ArrayList<FoundTarget>(foundTargets);
	}

	/**
	 * Reports how a credential fared; a later report on the same credential replaces the earlier.
	 */
	public void credentialResult(Credential cred, CredentialResult result) {
		credentialResults.put(cred, result);
		log.debug(platform + " " + getTarget() + ": " + cred + " " + result);
	}

	public Map<Credential, CredentialResult> getCredentialResults() {
		synchronized (credentialResults) {
			return new LinkedHashMap<Credential, CredentialResult>(credentialResults);
		}
	}

	/**
	 * The scan log of this target.
	 */
	public ProbeLogger log() {
		return probeLogger;
	}

	public boolean aborted() {
		return aborted;
	}

	public AddressResolver getAddressResolver() {
		return addressResolver;
	}

	/**
	 * Writes the object as XML (XStream) to the cache file of this probe and target, plus the
	 * extra id when given, in the folder of the setting DISCOVERY_PROBE_CACHE_FOLDER.
	 *
	 * @return whether the file was written; a failure is logged
	 */
	public boolean saveCache(Object object, String extraId) {
		File file = getCacheFile(extraId);
		try {
			File folder = file.getAbsoluteFile().getParentFile();
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Cannot create folder " + folder);
			}
			// Written beside the file first, so a failed write leaves no half file behind.
			File tmp = new File(folder, file.getName() + ".tmp");
			try (OutputStream out = new FileOutputStream(tmp); Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
				newXStream().toXML(object, writer);
			} catch (Exception | LinkageError e) {
				tmp.delete();
				throw e;
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log.debug("Saved cache " + file);
			return true;
		} catch (Exception | LinkageError e) {
			log.error("Failed to save cache " + file, e);
			return false;
		}
	}

	/**
	 * Reads back what saveCache wrote under this extra id, when the setting
	 * DISCOVERY_PROBE_CACHE_LOAD is on and the file is there; else null. A file that cannot be
	 * read as the type asked for is logged and gives null.
	 */
	public <T> T loadCache(Class<T> type, String extraId) {
		if (!ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_CACHE_LOAD)) {
			return null;
		}
		File file = getCacheFile(extraId);
		if (!file.isFile()) {
			log.debug("No cache " + file);
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			XStream xstream = newXStream();
			xstream.allowTypeHierarchy(type);
			T ret = type.cast(xstream.fromXML(in));
			log.debug("Loaded cache " + file);
			return ret;
		} catch (Exception | LinkageError e) {
			log.error("Failed to load cache " + file, e);
			return null;
		}
	}

	/**
	 * For example cache/ProbeWMI_10.0.0.5.xml, or cache/ProbeWMI_10.0.0.5_vboutput.1700000000000.xml
	 * with an extra id. Characters not fit for a file name (":" of IPv6) become "_".
	 */
	private File getCacheFile(String extraId) {
		String name = getClass().getSimpleName() + "_" + getTarget().getAddress() + (extraId != null ? "_" + extraId : "");
		String folder = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_CACHE_FOLDER);
		return new File(folder, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml");
	}

	/**
	 * The cache holds the plug-in's own classes (com.fennerix) and the JDK's types XStream allows
	 * by default. Collections and maps are written as their elements and read back through their
	 * public methods, because XStream's own converters read the JDK's private fields for many of
	 * them, which Java 17 denies. A sorted one comes back in natural order.
	 */
	private static XStream newXStream() {
		XStream xstream = new XStream();
		xstream.allowTypesByWildcard(new String[] { "com.fennerix.**" });
		xstream.registerConverter(new ElementsCollectionConverter(xstream.getMapper()), XStream.PRIORITY_NORMAL + 1);
		xstream.registerConverter(new ElementsMapConverter(xstream.getMapper()), XStream.PRIORITY_NORMAL + 1);
		return xstream;
	}

	/**
	 * A new empty instance of the collection or map class: through its no-argument constructor;
	 * for an anonymous class (a HashMap with an overridden put, say) through its constructor with
	 * no outer instance; else, for the JDK's private classes (Arrays.asList, unmodifiable views),
	 * a plain collection or map of the same kind.
	 */
	private static Object newContainer(Class<?> type) {
		try {
			Constructor<?> constructor = type.isAnonymousClass() ? type.getDeclaredConstructors()[0] : type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Class<?>[] types = constructor.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				if (types[i].isPrimitive()) {
					args[i] = Array.get(Array.newInstance(types[i], 1), 0);
				}
			}
			return constructor.newInstance(args);
		} catch (Exception | LinkageError e) {
			if (SortedMap.class.isAssignableFrom(type)) {
				return new TreeMap<Object, Object>();
			} else if (Map.class.isAssignableFrom(type)) {
				return new LinkedHashMap<Object, Object>();
			} else if (SortedSet.class.isAssignableFrom(type)) {
				return new TreeSet<Object>();
			} else if (Set.class.isAssignableFrom(type)) {
				return new LinkedHashSet<Object>();
			} else if (Queue.class.isAssignableFrom(type)) {
				return new ArrayDeque<Object>();
			}
			return new ArrayList<Object>();
		}
	}

	private static class ElementsCollectionConverter extends CollectionConverter {
		ElementsCollectionConverter(Mapper mapper) {
			super(mapper);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type) {
			return type != null && Collection.class.isAssignableFrom(type) && !EnumSet.class.isAssignableFrom(type);
		}

		@Override
		@SuppressWarnings("rawtypes")
		protected Object createCollection(Class type) {
			return newContainer(type);
		}
	}

	private static class ElementsMapConverter extends MapConverter {
		ElementsMapConverter(Mapper mapper) {
			super(mapper);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type) {
			return type != null && Map.class.isAssignableFrom(type) && !EnumMap.class.isAssignableFrom(type);
		}

		@Override
		@SuppressWarnings("rawtypes")
		protected Object createCollection(Class type) {
			return newContainer(type);
		}
	}

	/**
	 * Resolves a host name to its IP address; an IP address is given back as it is.
	 */
	public static class AddressResolver {
		public String getHostAddress(String address) throws UnknownHostException {
			return InetAddress.getByName(address).getHostAddress();
		}
	}

	/**
	 * A target a probe reported, with the probe that should scan it and options for that scan.
	 */
	public static class FoundTarget {
		private final Target target;
		private final PlatformTargetSpec spec;
		private final Option<?>[] options;

		FoundTarget(Target target, PlatformTargetSpec spec, Option<?>[] options) {
			this.target = target;
			this.spec = spec;
			this.options = options;
		}

		public Target getTarget() {
			return target;
		}

		public PlatformTargetSpec getSpec() {
			return spec;
		}

		public Option<?>[] getOptions() {
			return options;
		}
	}
}
