/*
 * A stand-in of the city's web service, for tests and local runs (the real service cannot be had).
 * Plain Java on the JDK's HTTP server with Gson: it answers the endpoints the app's bo/*BO.java
 * call, computing every answer from what was sent and the state kept in memory; uploaded files go
 * to a temporary folder made at start. Reference data (states, cities, secretaries) is read from
 * stubs/reference-data.json, relative to the working directory. The service's staff are played by
 * tests through the public Java methods at the end of this class.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub {

	public static class User {
		public int id;
		public String nome, cidade, estado, email, rg, nascimento, endereco, senha, seed;
	}

	public static class Call {
		public int id, userId;
		public boolean panic, hidden;
		public String destinatario, texto, latitude, longitude, dataHora, status = "1";
		/** stored file names (see file(String)), null when not sent */
		public String imagem, video, audio;
		public final List<Message> messages = new ArrayList<>();
	}

	public static class Message {
		public String tipo, conteudo, dataHora, lida = "0", latitude, longitude;
	}

	static class Reference {
		List<State> estados;
		List<Secretary> secretarias;
	}

	static class State {
		int id;
		String name;
		List<Place> cidades;
	}

	static class Place {
		int id;
		String name;
	}

	static class Secretary {
		int id;
		String name;
		double latitude, longitude;
	}

	/** thrown to end a request with a refusal */
	static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final String answer;

		Refusal(String answer) {
			this.answer = answer;
		}
	}

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Call> calls = new LinkedHashMap<>();
	private Reference reference;
	private HttpServer server;
	private File folder;
	private int lastUserId, lastCallId;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		WebServiceStub stub = new WebServiceStub();
		stub.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
		System.out.println("Web service stand-in on http://localhost:" + port + "/");
	}

	public void start(int port) throws IOException {
		try (Reader r = Files.newBufferedReader(new File("stubs/reference-data.json").toPath(), StandardCharsets.UTF_8)) {
			reference = gson.fromJson(r, Reference.class);
		}
		folder = Files.createTempDirectory("web-service-stub").toFile();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
	}

	private void handle(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().substring(1);
		try {
			Map<String, String> in = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), in, files);
			} else {
				form(new String(body, StandardCharsets.ISO_8859_1), in);
			}
			form(ex.getRequestURI().getRawQuery(), in);
			synchronized (this) {
				if (endpoint.equals("imagem") || endpoint.equals("video") || endpoint.equals("audio")) {
					File f = media(endpoint, in);
					String name = f.getName().toLowerCase();
					ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
							: name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
							: name.endsWith(".m4a") ? "audio/mp4" : name.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream");
					send(ex, 200, Files.readAllBytes(f.toPath()));
					return;
				}
				String answer = answer(endpoint, in, files);
				if (answer == null) {
					send(ex, 404, new byte[0]);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} catch (Refusal r) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			send(ex, endpoint.equals("imagem") || endpoint.equals("video") || endpoint.equals("audio") ? 404 : 200,
					r.answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private String answer(String endpoint, Map<String, String> in, Map<String, byte[]> files) throws Refusal, IOException {
		switch (endpoint) {
		case "login": {
			User u = byEmail(in.get("email"));
			if (u == null || !u.senha.equals(in.get("senha"))) {
				throw refusal(2, "Acesso negado", "E-mail ou senha incorretos.");
			}
			return logged(u, "Bem-vindo", "Acesso realizado com sucesso.");
		}
		case "cadastrar": {
			if (byEmail(in.get("email")) != null) {
				throw refusal(3, "E-mail já cadastrado", "Já existe um usuário com este e-mail.");
			}
			User u = new User();
			u.nome = in.get("nome");
			u.email = in.get("email");
			u.rg = in.get("rg");
			u.nascimento = in.get("nascimento");
			u.endereco = in.get("endereco");
			u.senha = in.get("senha");
			u.estado = stateOf(in.get("cidade"));
			if (!u.estado.equals(in.get("estado"))) {
				throw refusal(5, "Cidade inválida", "A cidade escolhida não pertence ao estado.");
			}
			u.cidade = in.get("cidade");
			u.id = ++lastUserId;
			users.put(u.id, u);
			return logged(u, "Cadastro realizado", "Seu cadastro foi realizado com sucesso.");
		}
		case "solicitarRedefinicao":
			if (byEmail(in.get("email")) == null) {
				throw refusal(4, "E-mail não encontrado", "Não há usuário cadastrado com este e-mail.");
			}
			return ok("Solicitação enviada", "Enviamos para " + in.get("email") + " as instruções para redefinir a senha.", null);
		case "estados": {
			List<Object> states = new ArrayList<>();
			for (State s : reference.estados) {
				states.add(map("id", s.id, "name", s.name));
			}
			return ok("Estados", "Estados disponíveis.", map("estados", states));
		}
		case "cidades":
			for (State s : reference.estados) {
				if (String.valueOf(s.id).equals(in.get("estado"))) {
					return ok("Cidades", "Cidades de " + s.name + ".", map("cidades", s.cidades));
				}
			}
			throw refusal(5, "Estado inválido", "O estado informado não existe.");
		case "validarSeed":
			checked(in);
			return ok("Sessão válida", "Sua sessão continua ativa.", null);
		case "secretaria": {
			checked(in);
			double lat, lon;
			try {
				lat = Double.parseDouble(in.get("latitude"));
				lon = Double.parseDouble(in.get("longitude"));
			} catch (RuntimeException e) {
				throw refusal(5, "Localização inválida", "Não foi possível ler a sua localização.");
			}
			List<Secretary> near = new ArrayList<>(reference.secretarias);
			near.sort(Comparator.comparingDouble(s -> Math.pow(s.latitude - lat, 2)
					+ Math.pow((s.longitude - lon) * Math.cos(Math.toRadians(lat)), 2)));
			List<Object> list = new ArrayList<>();
			for (Secretary s : near) {
				list.add(map("id", s.id, "name", s.name));
			}
			return ok("Secretarias", "Secretarias mais próximas.", map("secretarias", list));
		}
		case "denunciar":
		case "panico": {
			User u = checked(in);
			Call c = new Call();
			c.id = ++lastCallId;
			c.userId = u.id;
			c.panic = endpoint.equals("panico");
			c.destinatario = in.get("destinatario");
			c.texto = in.get("texto");
			c.latitude = in.get("latitude");
			c.longitude = in.get("longitude");
			c.dataHora = now();
			c.imagem = store(c, "imagem", in, files);
			c.video = store(c, "video", in, files);
			c.audio = store(c, "audio", in, files);
			calls.put(c.id, c);
			return c.panic ? ok("Alerta enviado", "Seu alerta de pânico foi recebido.", null)
					: ok("Denúncia enviada", "Sua denúncia foi registrada com o número " + c.id + ".", null);
		}
		case "historico": {
			User u = checked(in);
			List<Object> list = new ArrayList<>();
			for (Call c : calls.values()) {
				if (c.userId == u.id && !c.hidden) {
					list.add(map("id", String.valueOf(c.id), "texto", c.texto, "data_hora", c.dataHora, "status", c.status,
							"mensagens_total", String.valueOf(c.messages.size()), "mensagens_novas", String.valueOf(unread(c))));
				}
			}
			return ok("Histórico", list.isEmpty() ? "Você ainda não fez chamados." : "Seus chamados.", map("chamados", list));
		}
		case "ocultarChamado": {
			Call c = own(checked(in), in);
			if (!c.status.equals("5")) {
				throw refusal(6, "Chamado em andamento", "Só chamados finalizados podem ser removidos do histórico.");
			}
			c.hidden = true;
			return ok("Chamado removido", "O chamado foi removido do seu histórico.", null);
		}
		case "detalhesChamado": {
			Call c = own(checked(in), in);
			return ok("Chamado", "Detalhes do chamado.", map("chamado", map("texto", c.texto, "data_hora", c.dataHora,
					"status", c.status, "mensagens_total", c.messages.size(), "mensagens_novas", unread(c),
					"imagem", c.imagem, "video", c.video, "audio", c.audio)));
		}
		case "obterMensagens": {
			Call c = own(checked(in), in);
			List<Object> list = new ArrayList<>();
			for (Message m : c.messages) {
				list.add(map("tipo", m.tipo, "conteudo", m.conteudo, "data_hora", m.dataHora, "lida", m.lida));
				if (m.tipo.equals("R")) {
					m.lida = "1";
				}
			}
			return ok("Mensagens", "Mensagens do chamado.", map("mensagens", list));
		}
		case "enviarMensagem": {
			Call c = own(checked(in), in);
			Message m = new Message();
			m.tipo = "M";
			m.conteudo = in.get("conteudo");
			m.latitude = in.get("latitude");
			m.longitude = in.get("longitude");
			m.dataHora = now();
			c.messages.add(m);
			return ok("Mensagem enviada", "Sua mensagem foi enviada.", null);
		}
		case "perfil": {
			User u = checked(in);
			return ok("Perfil", "Seus dados.", map("perfil", map("nome", u.nome, "rg", u.rg, "data_nascimento", u.nascimento,
					"email", u.email, "endereco", u.endereco, "estado", u.estado, "cidade", u.cidade)));
		}
		case "atualizar": {
			User u = checked(in);
			String estado = stateOf(in.get("cidade"));
			u.nome = in.get("nome");
			u.cidade = in.get("cidade");
			u.estado = estado;
			u.nascimento = in.get("nascimento");
			u.endereco = in.get("endereco");
			return ok("Perfil atualizado", "Seus dados foram atualizados.", null);
		}
		case "alterarSenha":
			checked(in).senha = in.get("senha");
			return ok("Senha alterada", "Sua senha foi alterada.", null);
		default:
			return null;
		}
	}

	private File media(String kind, Map<String, String> in) throws Refusal {
		Call c = own(checked(in), in);
		String name = kind.equals("imagem") ? c.imagem : kind.equals("video") ? c.video : c.audio;
		if (name == null || !name.equals(in.get(kind))) {
			throw refusal(7, "Arquivo não encontrado", "Este chamado não tem este arquivo.");
		}
		return new File(folder, name);
	}

	/** the user whose token checks, else a refusal 9 (unknown user) or 8 (session ended) */
	private User checked(Map<String, String> in) throws Refusal {
		User u = null;
		try {
			u = users.get(Integer.valueOf(in.get("user_id")));
		} catch (NumberFormatException e) {
		}
		if (u == null) {
			throw refusal(9, "Usuário não encontrado", "Entre novamente no aplicativo.");
		}
		if (!md5(u.seed + u.id + in.get("datetime")).equals(in.get("token"))) {
			throw refusal(8, "Sessão encerrada", "Sua sessão expirou. Entre novamente no aplicativo.");
		}
		return u;
	}

	/** the user's call named by "chamado", else a refusal -1 */
	private Call own(User u, Map<String, String> in) throws Refusal {
		Call c = null;
		try {
			c = calls.get(Integer.valueOf(in.get("chamado")));
		} catch (NumberFormatException e) {
		}
		if (c == null || c.userId != u.id) {
			throw refusal(-1, "Chamado não encontrado", "Este chamado não existe ou não é seu.");
		}
		return c;
	}

	private String stateOf(String cityId) throws Refusal {
		for (State s : reference.estados) {
			for (Place p : s.cidades) {
				if (String.valueOf(p.id).equals(cityId)) {
					return String.valueOf(s.id);
				}
			}
		}
		throw refusal(5, "Cidade inválida", "A cidade informada não existe.");
	}

	private String store(Call c, String part, Map<String, String> in, Map<String, byte[]> files) throws IOException {
		if (!files.containsKey(part)) {
			return null;
		}
		String name = c.id + "_" + new File(in.get(part)).getName();
		Files.write(new File(folder, name).toPath(), files.get(part));
		return name;
	}

	private String logged(User u, String title, String message) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		u.seed = hex(bytes);
		return ok(title, message, map("user_id", u.id, "tipo", 1, "destinatario", u.id, "seed", u.seed));
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(String.valueOf(email))) {
				return u;
			}
		}
		return null;
	}

	private static int unread(Call c) {
		int n = 0;
		for (Message m : c.messages) {
			if (m.tipo.equals("R") && m.lida.equals("0")) {
				n++;
			}
		}
		return n;
	}

	private String ok(String title, String message, Object dados) {
		return gson.toJson(map("sucesso", true, "number", 1, "title", title, "mensagem", message,
				"dados", dados == null ? new ArrayList<>() : dados));
	}

	private Refusal refusal(int number, String title, String message) {
		return new Refusal(gson.toJson(map("sucesso", false, "number", number, "title", title, "mensagem", message,
				"dados", new ArrayList<>())));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static String now() {
		return ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(DATE_TIME);
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** adds a=b&c=d pairs (percent-encoded UTF-8) to the map */
	private static void form(String s, Map<String, String> in) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			in.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** splits a multipart/form-data body: text parts go to in, file parts to files (their file name to in) */
	private static void multipart(byte[] raw, String boundary, Map<String, String> in, Map<String, byte[]> files) {
		// a CRLF in front lets the first delimiter be found like the others
		byte[] body = new byte[raw.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(raw, 0, body, 2, raw.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0 && (start += delimiter.length) + 2 <= body.length && body[start] != '-') {
			int headers = indexOf(body, headEnd, start);
			int end = headers < 0 ? -1 : indexOf(body, delimiter, headers + 4);
			if (end < 0) {
				return;
			}
			String head = new String(body, start, headers - start, StandardCharsets.UTF_8);
			String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
			String charset = head.replaceAll("(?is).*charset=([\\w-]+).*", "$1");
			byte[] content = Arrays.copyOfRange(body, headers + 4, end);
			if (head.matches("(?is).*filename=\".*")) {
				in.put(name, head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1"));
				files.put(name, content);
			} else {
				in.put(name, new String(content, charset.equals(head) ? StandardCharsets.UTF_8 : Charset.forName(charset)));
			}
			start = end;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- the service's staff, played by tests ----

	/** adds a staff answer (tipo "R", unread) to a call; the staff have read the resident's messages */
	public synchronized void answer(int calledId, String text) {
		Call c = calls.get(calledId);
		for (Message m : c.messages) {
			if (m.tipo.equals("M")) {
				m.lida = "1";
			}
		}
		Message m = new Message();
		m.tipo = "R";
		m.conteudo = text;
		m.dataHora = now();
		c.messages.add(m);
	}

	/** sets a call's status ("1" open, "2" in analysis, "4" in attendance, "5" finished) */
	public synchronized void setStatus(int calledId, String status) {
		calls.get(calledId).status = status;
	}

	public synchronized User userByEmail(String email) {
		return byEmail(email);
	}

	/** every call of the user, hidden ones included, oldest first */
	public synchronized List<Call> calls(int userId) {
		List<Call> list = new ArrayList<>();
		for (Call c : calls.values()) {
			if (c.userId == userId) {
				list.add(c);
			}
		}
		return list;
	}

	/** a stored file, by the name kept in Call.imagem/video/audio */
	public File file(String storedName) {
		return new File(folder, storedName);
	}
}
