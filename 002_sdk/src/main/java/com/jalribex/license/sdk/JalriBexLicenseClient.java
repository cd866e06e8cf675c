/*
 * Checks a license file against a configured holder, project, validity window and optional machine
 * code, using the TrueLicense LicenseManager. Builder collects the settings, and build() rejects
 * missing required ones before the private constructor picks a key store source and creates the
 * manager. Each verify call reinstalls the license file, then runs its checks in a fixed order and
 * returns at the first failure. Every outcome, success or failure, is stored in verifyResultCache,
 * and extra holds the matched project's custom map.
 */
package com.jalribex.license.sdk;

import cn.hutool.core.util.StrUtil;

import com.jalribex.license.domain.Holder;
import com.jalribex.license.domain.Project;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

public class JalriBexLicenseClient {

    private final Builder builder;

    private final LicenseManager licenseManager;

    /**
     * Last result returned by verify, or null until verify has run once.
     */
    private LicenseVerifyResult verifyResultCache;

    /**
     * Set as soon as the project is found, so it can be filled even when a later date or
     * machine-code check fails.
     */
    private Map<String, Object> extra;

    private JalriBexLicenseClient(Builder builder) {
        this.builder = builder;

        // The license manager is bound to the preferences node of the package of builder.clazz.
        Preferences pre = Preferences.userNodeForPackage(builder.clazz);

        CipherParam cipherParam = new DefaultCipherParam("licensewenjianmima" + "?" + "123456");

        KeyStoreParam keyStoreParam;
        // A classpath resource takes precedence: keyStorePath is consulted only when resource is
        // null or empty.
        if (builder.resource != null && !builder.resource.equals("")) {
            // The key password is null, so only the store password and alias are given for reading
            // the key store.
            keyStoreParam = new DefaultKeyStoreParam(builder.clazz, builder.resource, "jalribexPublic", "storePwd" + "123456", null);
        } else if (builder.keyStorePath != null && !builder.keyStorePath.equals("")) {
            keyStoreParam = new FileKeyStoreParam("jalribexPublic", "storePwd" + "123456", null, new File(builder.keyStorePath));
        } else {
            // Thrown from the constructor, so build() fails when neither key store source is set,
            // although build() itself does not check them.
            throw new LicenseException("必须配置builder.keyStorePath或builder.resource");
        }

        DefaultLicenseParam licenseParam = new DefaultLicenseParam(
                "jalribex",
                pre,
                keyStoreParam,
                cipherParam);
        licenseManager = new LicenseManager(licenseParam);
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * 安装
     */
    private void install() {
        // The license file is reread from disk on every verification rather than once at
        // construction.
        File file = new File(builder.licAbsolutePath);
        if (!file.exists()) {
            throw new LicenseException("未找到license文件,路径" + file.getPath());
        }
        try {
            // Uninstalling first makes the following install replace whatever license was
            // installed before under the same parameters.
            licenseManager.uninstall();
        } catch (Exception e) {
            throw new LicenseException("卸载license异常", e);
        }
        try {
            licenseManager.install(file);
        } catch (Exception e) {
            throw new LicenseException("安装license异常", e);
        }
    }

    /**
     * 验证
     */
    public synchronized LicenseVerifyResult verify() {
        // Uses the function configured on the builder, which may be null.
        return verify(builder.function);
    }

    /**
     * 验证
     */
    public synchronized LicenseVerifyResult verify(Function<Map<String, Object>, LicenseVerifyResult> function) {

        // Install failures become a failed result carrying the exception message instead of
        // propagating.
        try {
            this.install();
        } catch (LicenseException e) {
            e.printStackTrace();
            return verifyResultCache = new LicenseVerifyResult(false, e.getMessage());
        }

        LicenseContent licenseContent;

        try {
            // Checks the installed license's signature and content; any exception maps to one
            // generic failure message.
            licenseContent = licenseManager.verify();
        } catch (Exception e) {
            e.printStackTrace();
            return verifyResultCache = new LicenseVerifyResult(false, "验证失败");
        }
        X500Principal holder = licenseContent.getHolder();
        // Compares the holder's toString text with the certificate's distinguished name as plain
        // strings.
        if (!builder.holder.toString().equals(holder.getName())) {
            return verifyResultCache = new LicenseVerifyResult(false, "持有者信息不匹配 " + builder.holder);
        }

        // Unchecked cast: the license extra is assumed to be a map from project name to Project.
        Map<String, Project> projects = (Map<String, Project>) licenseContent.getExtra();
        Project project = projects.get(builder.project);
        if (project == null) {
            return verifyResultCache = new LicenseVerifyResult(false, "未找到项目 " + builder.project + " 的授权信息");
        }

        // Replaces a null map with an empty one so that extra and the function never receive null.
        if (project.getExtra() == null) {
            project.setExtra(new HashMap<>());
        }
        // 自定义信息
        extra = project.getExtra();

        Date now = new Date();
        // Fails when now is before notBefore, e.g. now 09:00 against notBefore 10:00 the same day.
        if (now.compareTo(project.getNotBefore()) < 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return verifyResultCache = new LicenseVerifyResult(false, "授权尚未生效,生效时间为 " + sdf.format(project.getNotBefore()));
        }
        // Fails only when now is strictly after expire; the exact expiry instant still passes.
        if (now.compareTo(project.getExpire()) > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return verifyResultCache = new LicenseVerifyResult(false, "授权已过期,截至时间为 " + sdf.format(project.getExpire()));
        }

        // Machine-code check is skipped when no machine code was configured or it is blank.
        if (StrUtil.isNotBlank(builder.machineCode)) {
            if (!builder.machineCode.equals(project.getMachineCode())) {
                return verifyResultCache = new LicenseVerifyResult(false, "机器码不匹配 " + builder.machineCode);
            }
        }

        if (function != null) {
            // When a function is given, its result replaces the default success result, so it can
            // still reject the license.
            return verifyResultCache = function.apply(project.getExtra());
        }

        return verifyResultCache = new LicenseVerifyResult(true, "验证成功");
    }

    public LicenseVerifyResult getVerifyResultCache() {
        return verifyResultCache;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    /**
     * Fluent setters each return this, so the calls can be chained before build().
     */
    public static class Builder {

        /**
         * 持有者
         */
        private Holder holder;
        /**
         * 项目名称
         */
        private String project;
        /**
         * license文件路径
         */
        private String licAbsolutePath;
        /**
         * 检索类
         */
        private Class clazz;
        /**
         * 资源路径 如 /lic/keystore.p12
         */
        private String resource;
        /**
         * KeyStore文件绝对路径
         */
        private String keyStorePath;
        /**
         * 验证机器码
         */
        private String machineCode;
        /**
         * 验证函数
         */
        private Function<Map<String, Object>, LicenseVerifyResult> function;

        private Builder() {

        }

        public Builder setHolder(Holder holder) {
            this.holder = holder;
            return this;
        }

        public Builder setProject(String project) {
            this.project = project;
            return this;
        }

        public Builder setLicAbsolutePath(String licAbsolutePath) {
            this.licAbsolutePath = licAbsolutePath;
            return this;
        }

        public Builder setClazz(Class clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder setResource(String resource) {
            this.resource = resource;
            return this;
        }

        public Builder setKeyStorePath(String keyStorePath) {
            this.keyStorePath = keyStorePath;
            return this;
        }

        public Builder setMachineCode(String machineCode) {
            this.machineCode = machineCode;
            return this;
        }

        public Builder setFunction(Function<Map<String, Object>, LicenseVerifyResult> function) {
            this.function = function;
            return this;
        }

        /**
         * Collects every missing-setting message before throwing, so one exception lists all
         * problems.
         */
        public JalriBexLicenseClient build() {
            StringBuilder sb = new StringBuilder();
            if (holder == null) {
                sb.append("持有者不能为null,");
            }
            if (StrUtil.isBlank(project)) {
                sb.append("项目名称不能为空,");
            }
            if (StrUtil.isBlank(licAbsolutePath)) {
                sb.append("license绝对路径不能为空,");
            }
            if (clazz == null) {
                sb.append("检索类不能为null,");
            }
            if (sb.length() > 0) {
                // Drops the trailing comma, e.g. a 4-character text ending in a comma becomes its
                // first 3 characters.
                throw new IllegalArgumentException(sb.substring(0, sb.length() - 1));
            }
            return new JalriBexLicenseClient(this);
        }
    }

}
