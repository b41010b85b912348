/*
 * Stand-in for the VoIP engine library's connection settings (the engine itself cannot be had
 * here). It stores the three test-server groups and returns what was set.
 */
package JavaVoipCommonCodebaseItf.Connections;

public class Connections {
    private static final Connections instance = new Connections();
    private TestConnectionServer connectionServer = new TestConnectionServer();
    private TestServiceProcessor serviceProcessor = new TestServiceProcessor();
    private TestVoipGateway voipGateway = new TestVoipGateway();

    public static class TestConnectionServer {
        public boolean use_custom_settings;
        public String address = "";
        public boolean overrule_address;
        public int port;
        public boolean overrule_port;
        public String vtpProxy = "";
        public boolean overrule_vtpProxy;
        public boolean ssl;
        public boolean vtp;
        public boolean overrule_ssl_vtp;
    }

    public static class TestServiceProcessor {
        public String address = "";
        public boolean overrule_address;
    }

    public static class TestVoipGateway {
        public String address = "";
        public boolean overrule_address;
    }

    public static Connections getInstance() {
        return instance;
    }

    public TestConnectionServer GetTestConnectionServer() {
        return connectionServer;
    }

    public TestServiceProcessor GetTestServiceProcessor() {
        return serviceProcessor;
    }

    public TestVoipGateway GetTestVoipGateway() {
        return voipGateway;
    }

    public void SetTestConnectionServer(boolean useCustom, String address, boolean overruleAddress, int port, boolean overrulePort, String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
        TestConnectionServer server = new TestConnectionServer();
        server.use_custom_settings = useCustom;
        server.address = address;
        server.overrule_address = overruleAddress;
        server.port = port;
        server.overrule_port = overrulePort;
        server.vtpProxy = vtpProxy;
        server.overrule_vtpProxy = overruleVtpProxy;
        server.ssl = ssl;
        server.vtp = vtp;
        server.overrule_ssl_vtp = overruleSslVtp;
        connectionServer = server;
    }

    public void SetTestServiceProcessor(boolean useCustom, String address, boolean overruleAddress) {
        TestServiceProcessor processor = new TestServiceProcessor();
        processor.address = address;
        processor.overrule_address = overruleAddress;
        serviceProcessor = processor;
    }

    public void SetTestVoipGateway(boolean useCustom, String address, boolean overruleAddress) {
        TestVoipGateway gateway = new TestVoipGateway();
        gateway.address = address;
        gateway.overrule_address = overruleAddress;
        voipGateway = gateway;
    }
}
