package com.cytebex.datalayer.http;

import java.io.IOException;

/**
 * Это протокол содержит два метода для HTTP запроса возвращаемых данных от сервера. Первый мето -
 * возвращец строку по HTTP запросу, а второй метод он коннектится к серверу, но HTTP запрос не
 * удался.<br>
 */
public interface AsyncHttpClientProtocol {


	/**
	 * Сообщает пользователю об успешном запросе от сервер
	 * 
	 * @param asyncHttpClient
	 * @param response
	 *            - эо строковые данные запроса
	 */
	public void onSuccess(AsyncHttpClient asyncHttpClient, String response);


	/**
	 * Сообщает пользователю о том, что запрос завершился ошибкой.<br>
	 * 
	 * @param asyncHttpClient
	 * @param ex
	 *            - исключение при выполнении запроса
	 */
	public void onError(AsyncHttpClient asyncHttpClient, IOException ex);
}
